/*
 * Builds a wrapping row of non-floating JToolBars from modeling action groups, one toolbar per
 * top-level group. Each child becomes a button, and a nested group becomes a button plus a
 * drop-down arrow that opens tool preferences. setupToolBar rebuilds everything through addToolBar
 * and addButtonGroup, whose buttons come from createToolButton and are recorded in the shared
 * buttons set that select and cancelSelect search. A group flagged for number keys replaces
 * actionMap and nextActions, so selectWithKey resolves a digit keystroke through the static keyMap
 * to a position in the most recently added such group. Wrappers from createWrappers rebind their
 * button and number position to themselves when fired, then run the inner action.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.ApplicationProperties;

import java.awt.ComponentOrientation;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.mt.gui.ToolPreferences;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.layouts.UIWrappedLayout;

/**
 * Toolbar that displays modeling actions in an appropriate order. Supports
 * selection of actions with keyboard.
 */
public class ModelingToolbar extends JPanel
{
    /**
     * Width in pixels of the horizontal strut appended after every button group, including
     * single-action groups.
     */
    private static final int GROUP_SPACING = 5;
    /**
     * Window in milliseconds within which a repeated keystroke cycles to the next drop-down action
     * instead of firing the bound one again.
     */
    private static final int CYCLE_GROUP_MAX_DELAY = 1000;
    /**
     * Last keystroke passed to selectWithKey, compared with the next one to detect a repeat;
     * cancelSelect sets it to null so the following press never cycles.
     */
    private KeyStroke lastKeyStroke;
    private long lastKeyStrokeTime = System.currentTimeMillis();
    /**
     * Maps a key position (1 to 20, as in keyMap) to the action that position currently fires; a
     * new map replaces it whenever a number-key group is added, and firing a wrapper rebinds its
     * own position.
     */
    private Map<Integer, Action> actionMap = new HashMap<Integer, Action>();
    /**
     * Links each drop-down wrapper to the one after it in its group, with the last linked back to
     * the first; selectWithKey uses this to cycle.
     */
    private Map<Action, Action> nextActions = new HashMap<Action, Action>();
    private final ResourceBundle langBundle;
    /**
     * Every button made by createToolButton, drop-down arrows included; setupToolBar empties it
     * before rebuilding.
     */
    private Set<UIToolButton> buttons = new HashSet<>();
    /**
     * Tooltip dismiss delay saved when the mouse enters a button and restored when it leaves.
     */
    private int tooltipDelay;

    /**
     * The bundle supplies the localized "Shift" text used in numbered tooltips.
     */
    public ModelingToolbar(final ResourceBundle langBundle)
    {
        this.langBundle = langBundle;
        setLayout(new UIWrappedLayout(0, 0, 1));
    }

    /**
     * Discards all toolbars and buttons, then adds one toolbar per group in list order; revalidate
     * makes the wrapped layout place the new components.
     */
    public void setupToolBar(final List<ModelingActionGroup> actions)
    {
        removeAll();
        buttons.clear();
        actions.stream().forEach((g) ->
        {
            addToolBar(g.getChildren(), g.getAlignment());
        });
        revalidate();
    }

    /**
     * True for the digits 0 to 9, with or without Shift, whether or not any action is bound to
     * that position.
     */
    public boolean isKeySelector(final KeyStroke ks)
    {
        return keyMap.containsKey(ks);
    }

    /**
     * A repeated press of the same keystroke within CYCLE_GROUP_MAX_DELAY ms moves to the next
     * action in that position's drop-down group and rebinds the position to it. With wrappers A, B
     * and C on key 2, pressing 2 four times in quick succession fires A, B, C, then A again.
     */
    public void selectWithKey(final KeyStroke ks)
    {
        // Unknown keys and unbound positions fire nothing, but they still count as the last
        // keystroke below.
        final Integer pos = keyMap.get(ks);
        if (pos != null)
        {
            if (actionMap.containsKey(pos))
            {
                Action a = actionMap.get(pos);
                final long timeSinceLast = System.currentTimeMillis() - lastKeyStrokeTime;
                if (ks.equals(lastKeyStroke) && timeSinceLast < CYCLE_GROUP_MAX_DELAY && nextActions.containsKey(a))
                {
                    a = nextActions.get(a);
                    actionMap.put(pos, a);
                }
                a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            }
        }
        // Recorded for every key, so pressing any other key in between breaks a cycle.
        lastKeyStroke = ks;
        lastKeyStrokeTime = System.currentTimeMillis();
    }

    /**
     * Only buttons with a non-null getTypeID are deselected; other buttons keep their state.
     */
    public void cancelSelect()
    {
        lastKeyStroke = null;

        // Deselect buttons
        buttons.stream().filter((b) -> (b.getTypeID() != null)).forEach((b) ->
        {
            b.setSelected(false);
        });
    }

    /**
     * Clears the selection first, so afterwards at most one button is selected; findAny picks just
     * one even if several buttons share the type ID, and a null ID leaves everything deselected.
     */
    public void select(final String typeID)
    {
        cancelSelect();

        if (typeID != null)
        {
            buttons.stream().filter((b) -> (typeID.equals(b.getTypeID()))).findAny().ifPresent((b) ->
            {
                b.setSelected(true);
            });
        }
    }

    /**
     * LEFT and RIGHT set the orientation; any other alignment leaves the toolbar's default. A
     * nested group keeps its own number-key flag, while a plain action becomes a one-item group
     * without number keys.
     */
    private void addToolBar(final List<ModelingAction> actions, final ModelingActionGroup.PreferredAlignment alignment)
    {
        final JToolBar t = new JToolBar();
        switch (alignment)
        {
            case LEFT:
                t.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
                break;
            case RIGHT:
                t.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
                break;
        }
        t.setFloatable(false);
        t.setOpaque(true);

        add(t);

        actions.stream().forEach((a) ->
        {
            if (a instanceof ModelingActionGroup)
            {
                final boolean selectWithNumKeys = ((ModelingActionGroup) a).isSelectWithNumKeys();
                addButtonGroup(t, ((ModelingActionGroup) a).getChildren(), selectWithNumKeys);
            } else
            {
                addButtonGroup(t, Arrays.asList(a), false);
            }
        });
    }

    /**
     * Lays out one segmented group: the first entry is FIRST, the last is LAST, the others MIDDLE.
     * An entry that is itself a group gets a drop-down arrow button after it.
     */
    private void addButtonGroup(final JToolBar t, final List<ModelingAction> actions, final boolean useNumKeys)
    {
        // Fresh maps mean number keys reach only this group; positions bound by earlier groups are
        // dropped.
        if (useNumKeys)
        {
            actionMap = new HashMap<Integer, Action>();
            nextActions = new HashMap<Action, Action>();
        }

        UIToolButton prevButton = null;
        for (int i = 0; i < actions.size(); i++)
        {
            final ModelingAction modelingAction = actions.get(i);
            final List<ModelingAction> subActions = modelingAction instanceof ModelingActionGroup
                    ? ((ModelingActionGroup) modelingAction).getChildren()
                    : Arrays.asList(modelingAction);
            // Example with three entries whose last has two sub-actions: indices 0, 1 and 2 start
            // as FIRST, MIDDLE and LAST, and the third becomes MIDDLE with an ARROW_LAST arrow so
            // the arrow closes the segment. A sole entry with two sub-actions stays FIRST with
            // ARROW_LAST, and a sole entry with one sub-action becomes SINGLE.
            final boolean lastButton = i == actions.size() - 1;
            int buttonType = (i == 0) ? UIToolButton.FIRST
                    : (lastButton) ? UIToolButton.LAST : UIToolButton.MIDDLE;
            int moreType = UIToolButton.ARROW_INNER;

            if (buttonType == UIToolButton.LAST && subActions.size() > 1 && lastButton)
            {
                buttonType = UIToolButton.MIDDLE;
                moreType = UIToolButton.ARROW_LAST;
            } else if (buttonType == UIToolButton.FIRST && subActions.size() > 1 && lastButton)
            {
                moreType = UIToolButton.ARROW_LAST;
            } else if (buttonType == UIToolButton.FIRST && subActions.size() == 1 && lastButton)
            {
                buttonType = UIToolButton.SINGLE;
            }

            Action action;
            UIToolButton button;

            // A single sub-action is used directly. Its name and tooltip are rewritten in place,
            // and index i is passed so the tooltip shows key (i + 1) mod 10.
            if (subActions.size() == 1)
            {
                action = subActions.get(0).getSwingAction();
                final String name = (String) action.getValue(Action.NAME);
                final String tooltip = (String) action.getValue(Action.SHORT_DESCRIPTION);
                final String description = (String) action.getValue(Action.LONG_DESCRIPTION);
                setNameAndTooltip(action, name, tooltip, description, ((useNumKeys) ? i : -1));
                t.add(button = createToolButton(buttonType, action));
            } else
            {
                // Placeholder action: createWrappers needs the button as parent before the real
                // action exists. It is replaced by the first wrapper below.
                button = createToolButton(buttonType, new AbstractAction()
                {
                    @Override
                    public void actionPerformed(final ActionEvent e)
                    {

                    }
                });
                // The wrappers form a ring: with three, 0 goes to 1, 1 to 2 and 2 to 0.
                final List<Action> wrapperActions = createWrappers(subActions, button, ((useNumKeys) ? i : -1));
                for (int j = 0; j < wrapperActions.size(); j++)
                {
                    final int nextIndex = (j + 1) % wrapperActions.size();
                    nextActions.put(wrapperActions.get(j), wrapperActions.get(nextIndex));
                }
                // The button initially shows the first wrapper, which is also what the number key
                // binds below.
                button.setAction(action = wrapperActions.get(0));
                // When the group's own action has hideActionButton set to TRUE, the main button is
                // not added, the toolbar's most recently added component is removed, and the arrow
                // opens preferences anchored at the previous button.
                final boolean hide = Boolean.TRUE.equals(
                        modelingAction.getSwingAction().getValue("hideActionButton"));
                if (!hide)
                {
                    t.add(button);
                } else
                {
                    t.remove(t.getComponentCount() - 1);
                }
                // The arrow is enabled according to the group's isEnabled, and the two buttons are
                // linked in both directions.
                final UIToolButton moreButton = createToolButton(moreType, createShowToolPreferencesAction(
                        ((hide)
                                ? prevButton
                                : button), wrapperActions, ((ModelingActionGroup) modelingAction).isEnabled()));
                moreButton.setLinkedButton(button);
                t.add(moreButton);
                button.setLinkedButton(moreButton);
            }

            if (useNumKeys)
            {
                // Positions start at 1, so the entry at index 0 answers key 1, and index 9 answers
                // key 0 (position 10).
                actionMap.put(i + 1, action);
            }
            prevButton = button;
        }

        // Extra space between groups
        t.add(Box.createHorizontalStrut(GROUP_SPACING));
    }

    /**
     * Every button is registered in buttons, and the action's "source" property points back to it.
     * The mouse listener lifts the shared ToolTipManager dismiss delay to Integer.MAX_VALUE while
     * the pointer is over the button.
     */
    private UIToolButton createToolButton(final int buttonType, final Action action)
    {
        final UIToolButton button = new UIToolButton(buttonType, action);
        buttons.add(button);
        button.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(final MouseEvent e)
            {
                tooltipDelay = ToolTipManager.sharedInstance().getDismissDelay();
                // Keep tooltip visible until button is exited
                ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
            }

            @Override
            public void mouseExited(final MouseEvent e)
            {
                ToolTipManager.sharedInstance().setDismissDelay(tooltipDelay);
            }
        });
        action.putValue("source", button);
        return button;
    }

    /**
     * Makes one wrapper per sub-action, copying name, tooltip, icon and enabled state once at
     * creation; later changes to the inner action are not copied. "InnerAction" keeps the real
     * action for createShowToolPreferencesAction.
     */
    private List<Action> createWrappers(final List<ModelingAction> actions, final UIToolButton parent, final int acceleratorNumber)
    {
        final List<Action> wrappers = new ArrayList<>();

        actions.stream().map((ma) ->
        {
            return ma.getSwingAction();
        }).map((action) ->
        {
            final Action wrapper = new AbstractAction()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    // Set the wrapping action to the associated button so
                    // it shows the selected action
                    if (parent != null)
                    {
                        parent.setAction(this);
                    }
                    // The number key fires what the button shows.
                    if (acceleratorNumber >= 0)
                    {
                        // Positions are one-based, hence acceleratorNumber + 1.
                        actionMap.put(acceleratorNumber + 1, this);
                    }
                    // Select action and perform it (must be to actual action!)
                    action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                    // After running, only the fired action has SELECTED_KEY TRUE; every sibling is
                    // set to null.
                    actions.stream().forEach(a ->
                    {
                        // For UI to understand which action is currently selected
                        a.getSwingAction().putValue(Action.SELECTED_KEY,
                                a.getSwingAction() == action ? Boolean.TRUE : null);
                    });
                }
            };

            final String name = (String) action.getValue(Action.NAME);
            final String tooltip = (String) action.getValue(Action.SHORT_DESCRIPTION);
            final String description = (String) action.getValue(Action.LONG_DESCRIPTION);
            setNameAndTooltip(wrapper, name, tooltip, description, acceleratorNumber);
            wrapper.putValue(Action.SMALL_ICON, action.getValue(Action.SMALL_ICON));
            wrapper.putValue("InnerAction", action);
            wrapper.setEnabled(action.isEnabled());

            return wrapper;
        }).forEach(wrapper ->
        {
            wrappers.add(wrapper);
        });

        return wrappers;
    }

    /**
     * With a number and showObjectDescriptions false (it defaults to true), the tooltip is
     * removed. A tooltip already starting with <html> is kept as is. Otherwise it is wrapped:
     * number 2, tooltip "Box" and no description give "<html><p>Box (3)</p></html>", and number 10
     * gives "(Shift + 1)", matching keyMap's Shift+1 entry, position 11.
     */
    private void setNameAndTooltip(final Action a, final String name, final String tooltip, String description,
            final int acceleratorNumber)
    {
        a.putValue(Action.NAME, name);
        if ((acceleratorNumber >= 0) && !ApplicationProperties.getBoolean("showObjectDescriptions", true))
        {
            // Don't show a tooltip
            a.putValue(Action.SHORT_DESCRIPTION, null);
            return;
        }
        if (!tooltip.trim().startsWith("<html>"))
        {
            // Build tooltip
            final StringBuilder tooltipBuilder = new StringBuilder();
            tooltipBuilder.append("<html>").append((description == null) ? "<p>" : "<p width=\"300\">").append(tooltip);
            if (acceleratorNumber >= 0)
            {
                if (acceleratorNumber > 9)
                {
                    tooltipBuilder.append(" (");
                    tooltipBuilder.append(langBundle.getString("Shift"));
                    tooltipBuilder.append(" + ");
                } else
                {
                    tooltipBuilder.append(" (");
                }
                tooltipBuilder.append((acceleratorNumber + 1) % 10);
                tooltipBuilder.append(")");
            }
            if (description != null)
            {
                // Newlines become <br> because the tooltip is rendered as HTML.
                description = description.replace("\n", "<br>");
                tooltipBuilder.append("<br><br>").append(description);
            }
            tooltipBuilder.append("</p></html>");
            a.putValue(Action.SHORT_DESCRIPTION, tooltipBuilder.toString());
        } else
        {
            a.putValue(Action.SHORT_DESCRIPTION, tooltip);

        }
    }

    /**
     * On firing, it marks as selected the last wrapper whose inner action has SELECTED_KEY TRUE,
     * falling back to the first. It then shows ToolPreferences anchored at the given button, in
     * the toolbar's window cast to JFrame. If the icon URL is malformed, the error is logged and
     * the arrow has no icon.
     */
    private Action createShowToolPreferencesAction(final UIToolButton button, final List<Action> actions,
            final boolean enabled)
    {
        final Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                Action selected = actions.get(0);
                for (final Action action : actions)
                {
                    if (Boolean.TRUE.equals(((Action) action.getValue("InnerAction")).getValue(Action.SELECTED_KEY)))
                    {
                        selected = action;
                    }
                }
                final JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(ModelingToolbar.this);
                new ToolPreferences(frame).show(button, actions, selected);
            }
        };

        Icon dropDownArrow = null;
        try
        {
            dropDownArrow = new HiDpiIcon(new URL("icon:16/dropdownarrow_small.png"));
        } catch (MalformedURLException ex)
        {
            Logger.getLogger(ModelingToolbar.class.getName()).log(Level.SEVERE, null, ex);
        }
        action.putValue(Action.SMALL_ICON, dropDownArrow);
        action.setEnabled(enabled);
        return action;
    }

    /**
     * Unshifted 1 to 9 give positions 1 to 9 and 0 gives 10; Shift adds 10, giving 11 to 20. These
     * positions are the actionMap keys.
     */
    private static final Map<KeyStroke, Integer> keyMap = new HashMap<KeyStroke, Integer>();

    static
    {
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_1, 0), 1);
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_2, 0), 2);
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_3, 0), 3);
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_4, 0), 4);
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_5, 0), 5);
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_6, 0), 6);
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_7, 0), 7);
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_8, 0), 8);
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_9, 0), 9);
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_0, 0), 10);

        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.SHIFT_DOWN_MASK), 11);
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.SHIFT_DOWN_MASK), 12);
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK), 13);
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_4, InputEvent.SHIFT_DOWN_MASK), 14);
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_5, InputEvent.SHIFT_DOWN_MASK), 15);
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_6, InputEvent.SHIFT_DOWN_MASK), 16);
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_7, InputEvent.SHIFT_DOWN_MASK), 17);
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_8, InputEvent.SHIFT_DOWN_MASK), 18);
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_9, InputEvent.SHIFT_DOWN_MASK), 19);
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.SHIFT_DOWN_MASK), 20);
    }
}
