package com.fenridor.yyf.plugin.browser;

/**
 * 资源文件
 */

public final class R {

    private R() {
        // to prevent instantiate
    }

    public static final class id {

        private id() {
            // to prevent instantiate
        }
        public static int back = 2131296364;
        public static int browser_top = 2131296379;
        public static int btn_start = 2131296396;
        public static int container = 2131296441;
        public static int face_frame = 2131296550;
        public static int img_help = 2131296635;
        public static int img_tip = 2131296641;
        public static int iv_back = 2131296661;
        public static int ll_bottom = 2131296767;
        public static int rl_preview = 2131296948;
        public static int rl_title = 2131296954;
        public static int title = 2131297144;
        public static int tv_checker_album = 2131297176;
        public static int tv_checker_cancel = 2131297177;
        public static int tv_checker_snap = 2131297178;
        public static int tv_policy_agree = 2131297212;
        public static int tv_policy_disagree = 2131297213;
        public static int txt_error = 2131297258;
        public static int txt_second = 2131297259;
        public static int txt_tip = 2131297265;
        public static int txv_light = 2131297268;
        public static int v_checker_block = 2131297275;
        public static int v_checker_line = 2131297276;
        public static int webView = 2131297298;
        public static int zxing_barcode_scanner = 2131297356;
        public static int zxing_barcode_surface = 2131297357;
        public static int zxing_viewfinder_view = 2131297367;
    }

    public static final class layout {

        private layout() {
            // to prevent instantiate
        }
        public static int activity_scan_ydc = 2131492894;
        public static int dialog_photo_checker = 2131492973;
        //实时人脸识别UI
        public static int jy_live_fragment = 2131492995;
        //同意隐私协议UI
        public static int jy_tip_fragment = 2131492996;
        public static int layout_promotion_code_scanner_ydc = 2131493017;
        public static int pbrowser_activity_webview = 2131493094;

    }

    public static final class raw {

        private raw() {
            // to prevent instantiate
        }
        public static int jy_eye = 2131820548;
        public static int jy_failed = 2131820549;
        public static int jy_mouth = 2131820550;
        public static int jy_nod = 2131820551;
        public static int jy_shake = 2131820552;
        //人脸识别成功
        public static int jy_succeed = 2131820553;
    }

    public static final class style {

        private style() {
            // to prevent instantiate
        }
        public static int dialog_style = 2131952750;
    }

    public static final class drawable {

        private drawable() {
            // to prevent instantiate
        }

        public static int ic_launcher_background = 2131230972;
        public static int ic_launcher_foreground = 2131230973;

        public static int jy_dialog_bg = 2131231004;

        //人脸识别弹窗
        public static int jy_dialog_btn = 2131231005;

        //分割线
        public static int jy_divider = 2131231006;

        public static int jy_eyes_1 = 2131231007;
        public static int jy_eyes_2 = 2131231008;
        public static int jy_mouth_1 = 2131231009;
        public static int jy_mouth_2 = 2131231010;
        public static int jy_nod_1 = 2131231011;
        public static int jy_nod_2 = 2131231012;
        public static int jy_shake_1 = 2131231013;
        public static int jy_shake_2 = 2131231014;

        //弹窗中间按钮背景
        public static int jy_tip_btn_selector = 2131231015;

        public static int selector_passive_button = 2131231185;
        public static int selector_positive_button = 2131231186;
        public static int shape_checker_bg = 2131231187;
        public static int shape_passive_normal = 2131231190;
        public static int shape_passive_press = 2131231191;
        public static int shape_positive_normal = 2131231192;
        public static int shape_positive_press = 2131231193;
        public static int shape_positive_unenable = 2131231194;
    }

    public static final class anim {

        private anim() {
            // to prevent instantiate
        }

        //动画
        public static int cycle_4 = 2130771993;
        public static int shake = 2130772030;
    }

    public static final class mipmap {

        private mipmap() {
            // to prevent instantiate
        }

        public static int ic_launcher = 2131689481;
        public static int ic_launcher_round = 2131689482;
        public static int icon_back = 2131689483;
        public static int icon_flashlight = 2131689486;
        public static int jy_btn_back = 2131689492;
        public static int jy_point_not = 2131689493;
        public static int jy_point_yes = 2131689494;
        public static int jy_tip = 2131689495;
    }

    public static final class xml {

        private xml() {
            // to prevent instantiate
        }

        public static int file_paths = 2132082695;
    }

    public static final class color {

        private color() {
            // to prevent instantiate
        }

        public static int jy_black = 2131099778;
        public static int jy_primary = 2131099779;
        public static int primary_active_color = 2131100413;
        public static int primary_color = 2131100414;
        public static int primary_disabled_color = 2131100417;
        public static int secondary_active_color = 2131100432;
        public static int secondary_color = 2131100433;
        public static int selector_passive_button_textcolor = 2131100438;
    }
}
