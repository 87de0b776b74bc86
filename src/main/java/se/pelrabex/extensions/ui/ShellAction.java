package se.pelrabex.extensions.ui;

/**
 * A plug-in action of the shell's menus.
 */
public interface ShellAction {
}
