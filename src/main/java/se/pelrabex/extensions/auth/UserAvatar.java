/*
 * Supplies the signed-in user's picture as a Swing icon, in one of two fixed sizes.
 */
package se.pelrabex.extensions.auth;

import javax.swing.Icon;

/**
 * The signed-in user's picture.
 */
public interface UserAvatar {

    /**
     * Only these two sizes exist; each carries its size in pixels, 48 or 64, read through
     * getPixels.
     */
    enum AvatarSize {
        SIZE_48(48), SIZE_64(64);

        private final int pixels;

        AvatarSize(int pixels) {
            this.pixels = pixels;
        }

        public int getPixels() {
            return pixels;
        }
    }

    Icon icon(AvatarSize size);
}
