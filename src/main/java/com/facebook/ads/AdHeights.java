/*
 * Maps each of the four fixed ad heights to a small code, giving 1 through 4 for heights 100, 120,
 * 300 and 400 in that order, and -1 for any other height.
 */
package com.facebook.ads;

public final class AdHeights {
    public enum HeightOption {
        HEIGHT_100(100),
        HEIGHT_120(120),
        HEIGHT_300(300),
        HEIGHT_400(400);

        private final int defaultValue = -1;
        private final int height;

        HeightOption(int adHeight) {
            this.height = adHeight;
        }

        public final int getValue() {
            int height;
            // The switch uses the stored height rather than the enum ordinal, so HEIGHT_300 yields
            // 3; the four constants all match a case, so none reaches the default branch.
            switch (this.height) {
                case 100:
                    height = 1;
                    break;
                case 120:
                    height = 2;
                    break;
                case 300:
                    height = 3;
                    break;
                case 400:
                    height = 4;
                    break;
                default:
                    height = -1;
                    break;
            }
            return height;
        }
    }
}
