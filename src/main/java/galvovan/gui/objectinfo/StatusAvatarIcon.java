/*
 * Fetches the avatar once, at its 48-pixel size, from the sign-in service in the extension
 * registry, and paints it scaled to 16 by 16. Width and height are always 16, so layouts keep the
 * slot even when nothing is painted.
 */
package galvovan.gui.objectinfo;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.AuthService;
import se.pelrabex.extensions.auth.UserAvatar;

/**
 * The signed-in user's avatar, made small for the status bar; blank without a sign-in service.
 */
public class StatusAvatarIcon implements Icon {

    private static final int SIZE = 16;

    private final Icon avatar;

    public StatusAvatarIcon() {
        AuthService auth = ExtensionFramework.getService(AuthService.class);
        // The lookup happens only here, so a sign-in service registered later is not seen by this
        // icon. The lookup also starts the extension framework if it is not running.
        avatar = auth == null ? null : auth.getUserAvatar().icon(UserAvatar.AvatarSize.SIZE_48);
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (avatar == null) {
            return;
        }
        // A copy of the graphics keeps the hint, translation and scale from reaching the caller's
        // graphics; it is disposed after painting.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.translate(x, y);
        // Each axis is scaled on its own. A 48 by 48 avatar gets factor 16/48 = 1/3 on both axes,
        // and a non-square avatar is stretched to the square.
        g2.scale((double) SIZE / avatar.getIconWidth(), (double) SIZE / avatar.getIconHeight());
        avatar.paintIcon(c, g2, 0, 0);
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return SIZE;
    }

    @Override
    public int getIconHeight() {
        return SIZE;
    }
}
