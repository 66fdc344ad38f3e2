package com.fenridor.uniplugin.nativemethod;

public final class R {
    private R() {}

    public static final class color {
        public static int selector_passive_button_textcolor = 0x7f060316;
        public static int white = 0x7f060322;

        private color() {}
    }

    public static final class drawable {
        public static int selector_passive_button = 0x7f0801d1;
        public static int selector_positive_button = 0x7f0801d2;
        public static int shape_cor_12_solid_white = 0x7f0801d4;
        public static int shape_cor_20_solid_white = 0x7f0801d5;
        public static int shape_passive_normal = 0x7f0801d6;
        public static int shape_passive_press = 0x7f0801d7;
        public static int shape_positive_normal = 0x7f0801d8;
        public static int shape_positive_press = 0x7f0801d9;
        public static int shape_positive_unenable = 0x7f0801da;

        private drawable() {}
    }

    public static final class id {
        public static int iv_biometric_dialog_close = 0x7f090197;
        public static int ll_dialog = 0x7f090205;
        public static int tv_content = 0x7f09039c;
        public static int tv_passive = 0x7f0903bb;
        public static int tv_positive = 0x7f0903be;
        public static int tv_title = 0x7f0903ce;

        private id() {}
    }

    public static final class layout {
        public static int dialog_biometric = 0x7f0c006c;
        public static int dialog_simple = 0x7f0c006e;

        private layout() {}
    }

    public static final class mipmap {
        public static int icon_close = 0x7f0f000c;
        public static int icon_finger = 0x7f0f000d;

        private mipmap() {}
    }

    public static final class style {
        public static int dialog_style = 0x7f13046e;
        public static int dialog_style_null_background = 0x7f13046f;

        private style() {}
    }
}
