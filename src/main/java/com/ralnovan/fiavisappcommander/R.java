package com.ralnovan.fiavisappcommander;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int colorAccent = 0x7f050031;
        public static int colorPrimary = 0x7f050032;
        public static int colorPrimaryDark = 0x7f050033;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int activity_horizontal_margin = 0x7f060051;
        public static int activity_vertical_margin = 0x7f060052;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int arrow = 0x7f070077;
        public static int arrow_in = 0x7f070078;
        public static int arrow_out = 0x7f070079;

        public static int ic_launcher = 0x7f07008e;
        public static int ic_launcher_background = 0x7f07008f;

        public static int offline001 = 0x7f0700e0;
        public static int offline003 = 0x7f0700e1;
        public static int offline006 = 0x7f0700e2;
        public static int offline007 = 0x7f0700e3;
        public static int offline008 = 0x7f0700e4;
        public static int offline009 = 0x7f0700e5;
        public static int offline010 = 0x7f0700e6;
        public static int offline013 = 0x7f0700e7;
        public static int offline014 = 0x7f0700e8;
        public static int offline029 = 0x7f0700e9;
        public static int offline049 = 0x7f0700ea;
        public static int offline050 = 0x7f0700eb;
        public static int offline075 = 0x7f0700ec;
        public static int offline076 = 0x7f0700ed;
        public static int offline091 = 0x7f0700ee;
        public static int offline136 = 0x7f0700ef;
        public static int offline142 = 0x7f0700f0;
        public static int offline192 = 0x7f0700f1;
        public static int offline196 = 0x7f0700f2;
        public static int offline198 = 0x7f0700f3;
        public static int offline203 = 0x7f0700f4;
        public static int offline205 = 0x7f0700f5;
        public static int offline208 = 0x7f0700f6;
        public static int offline210 = 0x7f0700f7;
        public static int offline223 = 0x7f0700f8;
        public static int offline229 = 0x7f0700f9;
        public static int offline249 = 0x7f0700fa;
        public static int offline250 = 0x7f0700fb;
        public static int offline273 = 0x7f0700fc;
        public static int offline311 = 0x7f0700fd;
        public static int offline312 = 0x7f0700fe;
        public static int offline323 = 0x7f0700ff;
        public static int offline329 = 0x7f070100;
        public static int offline330 = 0x7f070101;
        public static int offline331 = 0x7f070102;
        public static int offline332 = 0x7f070103;
        public static int offline395 = 0x7f070104;
        public static int offline401 = 0x7f070105;
        public static int slider = 0x7f070107;
        public static int star_icon = 0x7f070108;
    }

    public static final class id {

        private id() {
        }

        public static int action_about = 0x7f080030;
        public static int action_project = 0x7f080041;
        public static int action_settings = 0x7f080042;
        public static int buttonPicArea = 0x7f080064;
        public static int buttonPicCA = 0x7f080065;
        public static int buttonPicOK = 0x7f080066;
        public static int buttonProjCA = 0x7f080067;
        public static int buttonProjOK = 0x7f080068;
        public static int bwin_color_popup = 0x7f080069;
        public static int bwin_date_popup = 0x7f08006a;
        public static int bwin_edit_popup = 0x7f08006b;
        public static int bwin_list_popup = 0x7f08006c;
        public static int bwin_scroll_popup = 0x7f08006d;
        public static int colorPickerViewBWin = 0x7f08007f;
        public static int datePickerBWinDate = 0x7f08008d;
        public static int disable_view = 0x7f08009f;
        public static int editTextBWinEdit = 0x7f0800ac;
        public static int editTextPL = 0x7f0800ad;
        public static int editTextPasswordPopup = 0x7f0800ae;
        public static int fadePopup = 0x7f0800ba;
        public static int hpage = 0x7f0800d7;
        public static int layoutBWinDate = 0x7f0800e9;
        public static int layoutBWinScroll = 0x7f0800ea;
        public static int layoutPicList = 0x7f0800eb;
        public static int list = 0x7f0800f2;
        public static int listViewPL = 0x7f0800f4;
        public static int list_item = 0x7f0800f5;
        public static int list_item_text_view = 0x7f0800f6;
        public static int password_popup = 0x7f08015a;
        public static int picturelist_popup = 0x7f080160;
        public static int projectlist_popup = 0x7f08016a;
        public static int radioBWinList = 0x7f08016c;
        public static int radioPicList = 0x7f08016d;
        public static int scrollViewPicList = 0x7f080183;
        public static int seekBarBWinScroll = 0x7f08018f;
        public static int status_text = 0x7f0801b2;
        public static int textSpaceBWinScroll = 0x7f0801c9;
        public static int textValueBWinScroll = 0x7f0801ce;
        public static int textViewBWinDate = 0x7f0801cf;
        public static int textViewBWinRGB = 0x7f0801d0;

        public static int textViewPL = 0x7f0801d1;
        public static int textViewPicList = 0x7f0801d2;
        public static int timePickerBWinDate = 0x7f0801dd;
        public static int toolbar = 0x7f0801e2;
        public static int webView1 = 0x7f0801fb;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
        public static int bwin_color = 0x7f0b001f;
        public static int bwin_date = 0x7f0b0020;
        public static int bwin_edit = 0x7f0b0021;
        public static int bwin_list = 0x7f0b0022;
        public static int bwin_scroll = 0x7f0b0023;
        public static int list_item = 0x7f0b0036;
        public static int picturelist = 0x7f0b0070;
        public static int popup_fade = 0x7f0b0071;
        public static int popup_password = 0x7f0b0072;
        public static int projectlist = 0x7f0b0083;
        public static int webview = 0x7f0b0088;
    }

    public static final class menu {
        private menu() {
        }

        public static int main = 0x7f0d0000;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0002;

        public static int ic_launcher_foreground = 0x7f0e0001;
    }

    public static final class raw {
        private raw() {

        }

        public static int deoffline = 0x7f100000;

        public static int enoffline = 0x7f100001;
    }

    public static final class string {
        private string() {
        }

        public static int action_about = 0x7f11001b;
        public static int action_project = 0x7f11001c;
        public static int action_settings = 0x7f11001d;
        public static int app_name = 0x7f11001f;

        public static int s_msg_connect = 0x7f1100a4;
        public static int s_msg_connerr = 0x7f1100a5;
        public static int s_msg_nolicense = 0x7f1100a6;
        public static int s_msg_waitdata = 0x7f1100a7;
        public static int s_popup_cancel = 0x7f1100a8;
        public static int s_popup_close = 0x7f1100a9;
        public static int s_popup_ok = 0x7f1100aa;
        public static int s_popup_pass = 0x7f1100ab;
        public static int s_popup_pics = 0x7f1100ac;
        public static int s_popup_proj = 0x7f1100ad;

        public static int s_pref_conn_group = 0x7f1100ae;
        public static int s_pref_ipaddress = 0x7f1100af;
        public static int s_pref_ipaddress_desc = 0x7f1100b0;
        public static int s_pref_lock1 = 0x7f1100b1;
        public static int s_pref_lock1_desc = 0x7f1100b2;
        public static int s_pref_lock2 = 0x7f1100b3;
        public static int s_pref_lock2_desc = 0x7f1100b4;
        public static int s_pref_lock_group = 0x7f1100b5;
        public static int s_pref_pass = 0x7f1100b6;
        public static int s_pref_pass_desc = 0x7f1100b7;
        public static int s_pref_port = 0x7f1100b8;
        public static int s_pref_port_desc = 0x7f1100b9;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f12000b;
        public static int AppTheme_AppBarOverlay = 0x7f12000c;
        public static int AppTheme_NoActionBar = 0x7f12000d;

        public static int AppTheme_PopupOverlay = 0x7f12000e;
    }

    public static final class xml {
        private xml() {
        }

        public static int preferences = 0x7f140001;
    }

}
