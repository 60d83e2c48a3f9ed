package com.norrolor.showcaseview;

public final class R {
    public static final class attr {
        /** Default style */
        public static final int showcaseViewStyle = 0x7f01009c;
        /** Background color */
        public static final int showcase_background = 0x7f01009e;
        /** Target view */
        public static final int showcase_target = 0x7f01009d;
        /** Target border color */
        public static final int showcase_target_border_color = 0x7f01009f;
        /** Target border size */
        public static final int showcase_target_border_size = 0x7f0100a0;
        /** Target margin */
        public static final int showcase_target_margin = 0x7f0100a1;
    }
    public static final class color {
        /** Showcase background color */
        public static final int showcase_bg = 0x7f0d007b;
        /** Showcase target border color */
        public static final int showcase_target_border_color = 0x7f0d007c;
    }
    public static final class dimen {
        /** Showcase target border size */
        public static final int showcase_target_border_size = 0x7f09009a;
        /** Showcase target margin */
        public static final int showcase_target_margin = 0x7f09009b;
    }
    public static final class style {
        public static final int ShowcaseView = 0x7f0a00cc;
    }
    public static final class styleable {
        /** Attributes that can be used with a ShowcaseView. */
        public static final int[] ShowcaseView = {
            0x7f01009c, 0x7f01009d, 0x7f01009e, 0x7f01009f,
            0x7f0100a0, 0x7f0100a1
        };
        public static final int ShowcaseView_showcase_background = 2;
        public static final int ShowcaseView_showcase_target_border_color = 3;
        public static final int ShowcaseView_showcase_target_border_size = 4;
        public static final int ShowcaseView_showcase_target_margin = 5;
        public static final int ShowcaseView_showcase_target = 1;
        public static final int ShowcaseView_showcaseViewStyle = 0;
    }
}
