package se.pelrabex.mt.auth;

import galvovan.Application;
import galvovan.ApplicationProperties;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.AuthService;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserAvatar;
import se.pelrabex.extensions.auth.UserIdentity;

/**
 * STAND-IN for the sign-in and product-licence service, which is not part of this program. It
 * signs in the local user named in the settings ("user.firstName", "user.lastName", "user.email",
 * "user.phone"; the first name defaults to the system user) without any network or licence key,
 * and registers AuthService, UserIdentity and ProductTicket. The ticket lists the servers of the
 * setting "servers" ("id|name" entries separated by ';', the id a UUID), none by default; each is
 * the repository server replacement over the folder of its setting "server.&lt;id&gt;.folder" (see
 * se.pelrabex.mt.server.RepositoryServer).
 */
public class MTAuth {

    public static void startProduct() {
        Identity identity = new Identity();
        Avatar avatar = new Avatar(identity);
        AuthService auth = new AuthService() {
            @Override
            public UserIdentity getUserIdentity() {
                return identity;
            }

            @Override
            public UserAvatar getUserAvatar() {
                return avatar;
            }
        };
        ExtensionFramework.registerService(AuthService.class.getName(), auth, null);
        ExtensionFramework.registerService(UserIdentity.class.getName(), identity, null);
        ExtensionFramework.registerService(ProductTicket.class.getName(), new Ticket(), null);
    }

    private static class Identity implements UserIdentity {

        @Override
        public String getFirstName() {
            return ApplicationProperties.getProperty("user.firstName", System.getProperty("user.name", ""));
        }

        @Override
        public String getLastName() {
            return ApplicationProperties.getProperty("user.lastName", "");
        }

        @Override
        public String getEmail() {
            return ApplicationProperties.getProperty("user.email", "");
        }

        @Override
        public String getPhone() {
            return ApplicationProperties.getProperty("user.phone", "");
        }

        @Override
        public void forgetMe() {
            for (String key : new String[] {"user.firstName", "user.lastName", "user.email", "user.phone"}) {
                ApplicationProperties.setProperty(key, null);
            }
            ApplicationProperties.storeProperties();
        }
    }

    /** The user's initials on a circle. */
    private static class Avatar implements UserAvatar {

        private final UserIdentity identity;

        Avatar(UserIdentity identity) {
            this.identity = identity;
        }

        @Override
        public Icon icon(AvatarSize size) {
            int pixels = size.getPixels();
            return new Icon() {
                @Override
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(Color.GRAY);
                    g2.fillOval(x, y, pixels, pixels);
                    String initials = initial(identity.getFirstName()) + initial(identity.getLastName());
                    g2.setColor(Color.WHITE);
                    g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, pixels / 3));
                    FontMetrics metrics = g2.getFontMetrics();
                    g2.drawString(initials, x + (pixels - metrics.stringWidth(initials)) / 2,
                            y + (pixels - metrics.getHeight()) / 2 + metrics.getAscent());
                    g2.dispose();
                }

                @Override
                public int getIconWidth() {
                    return pixels;
                }

                @Override
                public int getIconHeight() {
                    return pixels;
                }
            };
        }

        private static String initial(String name) {
            return name == null || name.isEmpty() ? "" : name.substring(0, 1).toUpperCase();
        }
    }

    private static class Ticket implements ProductTicket {

        @Override
        public String getProduct() {
            return "Lite ";
        }

        @Override
        public String getVersion() {
            return Application.getVersionName();
        }

        @Override
        public List<Server> getServers() {
            List<Server> servers = new ArrayList<>();
            for (String entry : ApplicationProperties.getProperty("servers", "").split(";")) {
                String[] parts = entry.split("\\|", 2);
                if (parts.length == 2) {
                    servers.add(new Server() {
                        @Override
                        public String getID() {
                            return parts[0].trim();
                        }

                        @Override
                        public String getName() {
                            return parts[1].trim();
                        }
                    });
                }
            }
            return servers;
        }

        @Override
        public boolean isLocalRepositoriesEnabled() {
            return ApplicationProperties.getBoolean("localRepositoriesEnabled", true);
        }
    }
}
