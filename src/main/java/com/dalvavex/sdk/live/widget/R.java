package com.dalvavex.sdk.live.widget;

public final class R {
  private R() {
  }

  public static final class anim {
    public static int cycle_4=0x7f010019;
    public static int shake=0x7f01003e;

    private anim() {
    }
  }

  public static final class color {
    public static int jy_black=0x7f060082;
    public static int jy_primary=0x7f060083;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background=0x7f0800fc;
    public static int ic_launcher_foreground=0x7f0800fd;
    public static int jy_dialog_bg=0x7f08011c;
    public static int jy_dialog_btn=0x7f08011d;
    public static int jy_divider=0x7f08011e;
    public static int jy_eyes_1=0x7f08011f;
    public static int jy_eyes_2=0x7f080120;
    public static int jy_mouth_1=0x7f080121;
    public static int jy_mouth_2=0x7f080122;
    public static int jy_nod_1=0x7f080123;
    public static int jy_nod_2=0x7f080124;
    public static int jy_shake_1=0x7f080125;
    public static int jy_shake_2=0x7f080126;
    public static int jy_tip_btn_selector=0x7f080127;

    private drawable() {
    }
  }

  public static final class id {
    public static int btn_back=0x7f09007d;
    public static int btn_close=0x7f09007f;
    public static int btn_start=0x7f09008c;
    public static int container=0x7f0900b9;
    public static int content=0x7f0900ba;
    public static int face_frame=0x7f090126;
    public static int img_help=0x7f09017b;
    public static int img_tip=0x7f090181;
    public static int ll_container=0x7f090202;
    public static int rl_preview=0x7f0902b4;
    public static int tv_help=0x7f0903a7;
    public static int txt_error=0x7f0903ea;
    public static int txt_second=0x7f0903eb;
    public static int txt_tip=0x7f0903f1;
    public static int vp_guide=0x7f09040e;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_live=0x7f0c001c;
    public static int jy_help_dialog=0x7f0c0082;
    public static int jy_live_fragment=0x7f0c0083;
    public static int jy_tip_fragment=0x7f0c0084;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0f0009;
    public static int ic_launcher_round=0x7f0f000a;
    public static int jy_btn_back=0x7f0f0014;
    public static int jy_point_not=0x7f0f0015;
    public static int jy_point_yes=0x7f0f0016;
    public static int jy_tip=0x7f0f0017;

    private mipmap() {
    }
  }

  public static final class raw {
    public static int jy_eye=0x7f110004;
    public static int jy_failed=0x7f110005;
    public static int jy_mouth=0x7f110006;
    public static int jy_nod=0x7f110007;
    public static int jy_shake=0x7f110008;
    public static int jy_succeed=0x7f110009;

    private raw() {
    }
  }
}
