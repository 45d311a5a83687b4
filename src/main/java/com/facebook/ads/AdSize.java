/*
 * Holds an immutable width and height pair, with preset sizes as shared constants. The height
 * presets use -1 as the width, and BANNER_DEFAULT uses 0 for both. Two sizes are equal exactly
 * when both dimensions match, and the hash is built from the same two fields.
 */
package com.facebook.ads;

public final class AdSize {
    @Deprecated
    public static final AdSize BANNER_320_50 = new AdSize(320, 50);
    public static final AdSize BANNER_DEFAULT = new AdSize(0, 0);
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(-1, 50);
    public static final AdSize BANNER_HEIGHT_90 = new AdSize(-1, 90);

    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize(-1, 250);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final boolean equals(Object obj) {
        // An identical reference skips the field checks and falls through to true.
        if (this != obj) {
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            AdSize adSize = (AdSize) obj;
            if (width != adSize.width) {
                return false;
            }
            if (height != adSize.height) {
                return false;
            }
        }
        return true;
    }

    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    @Override
    public final int hashCode() {
        // For example, (320, 50) hashes to 320 * 31 + 50 = 9970, and equal sizes always hash
        // alike.
        return (width * 31) + height;
    }
}
