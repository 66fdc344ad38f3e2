package com.fenridor.uniplugin.location;

public final class R {
    private R() {

    }

    public static final class layout {
        public static int activity_tencent_map = 2131492895;
        public static int activity_tencent_map_search = 2131492896;
        public static int item_map_search = 2131492988;

        private layout() {

        }
    }


    public static final class mipmap {
        public static int icon_back = 2131689483;

        private mipmap() {

        }
    }

    public static final class id {
        public static int etSearch = 2131296544;
        public static int fragment_map = 2131296590;
        public static int ivChoose = 2131296652;
        public static int ivReSet = 2131296653;
        public static int ivSearch = 2131296654;
        public static int iv_back = 2131296661;
        public static int llSearch = 2131296765;
        public static int rl_title = 2131296954;
        public static int rv_list = 2131296965;
        public static int tvAddress = 2131297159;
        public static int tvDetailAddress = 2131297160;
        public static int tv_right = 2131297219;
        public static int viewLine = 2131297284;
        public static int view_top = 2131297286;

        private id() {

        }
    }


    public static final class drawable {
        public static int bg_dfe9fd_25 = 2131230847;
        public static int icon_tencent_choose = 2131230982;
        public static int icon_tencent_current = 2131230983;
        public static int icon_tencent_location = 2131230984;
        public static int icon_tencent_reset = 2131230985;
        public static int icon_tencent_search = 2131230986;

        private drawable() {

        }
    }


    public static final class color {
        public static int color_999999 = 2131099700;

        private color() {

        }
    }
}
