package me.caldavio;

public final class R {

    public static final class drawable {
        public static final int caldavio_boxshadow = 2131231270;
        public static final int caldavio_button_rate = 2131231271;
        public static final int caldavio_ic_action_about = 2131231272;
        public static final int caldavio_ico = 2131231273;
        public static final int caldavio_msg_in = 2131231274;
        public static final int caldavio_msg_in_selected = 2131231275;
        public static final int caldavio_msg_out = 2131231276;
        public static final int caldavio_send = 2131231277;
        public static final int caldavio_send_disabled = 2131231278;
        public static final int caldavio_usr_blue = 2131231279;

        private drawable() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165259;
        public static final int activity_vertical_margin = 2131165260;

        private dimen() {
        }
    }

    public static final class id {
        public static final int back = 2131296296;
        public static final int editText = 2131296397;
        public static final int fakeView = 2131296411;
        public static final int frameLayout = 2131296424;
        public static final int icon = 2131296440;
        public static final int linearLayout = 2131296481;
        public static final int list_empty_view_text1 = 2131296485;
        public static final int list_empty_view_text2 = 2131296486;
        public static final int login_dialog = 2131296490;
        public static final int messages_frg = 2131296535;
        public static final int msg = 2131296538;
        public static final int msgOut = 2131296539;
        public static final int presentation_ok_button = 2131296578;
        public static final int presentation_text = 2131296579;
        public static final int ratingBar = 2131296598;
        public static final int relativeLayoutMsgOut = 2131296604;
        public static final int retry_no = 2131296607;
        public static final int retry_yes = 2131296608;
        public static final int send = 2131296650;
        public static final int status = 2131296685;
        public static final int caldavio_action_info = 2131296698;
        public static final int caldavio_chat = 2131296699;
        public static final int caldavio_goto_advice = 2131296700;
        public static final int caldavio_goto_store = 2131296701;
        public static final int caldavio_rate_body = 2131296702;
        public static final int caldavio_rate_header = 2131296703;
        public static final int caldavio_stars_body = 2131296704;
        public static final int caldavio_stars_header = 2131296705;
        public static final int caldavio_stars_later = 2131296706;
        public static final int caldavio_status = 2131296707;
        public static final int time = 2131296733;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_caldavio = 2131427366;
        public static final int fragment_caldavio = 2131427411;
        public static final int incoming_message = 2131427418;
        public static final int internet_offline = 2131427419;
        public static final int messages_fragment = 2131427441;
        public static final int outgoing_message = 2131427460;
        public static final int caldavio_presentation = 2131427474;
        public static final int caldavio_rate = 2131427475;
        public static final int caldavio_stars = 2131427476;

        private layout() {
        }
    }

    public static final class menu {
        public static final int menu_caldavio = 2131492864;

        private menu() {
        }
    }

    public static final class raw {
        public static final int caldavio_keystore = 2131689478;

        private raw() {
        }
    }

    public static final class string {
        public static final int CaldavioTopLabelConnected = 2131755009;
        public static final int CaldavioTopLabelConnecting = 2131755010;
        public static final int CaldavioTopLabelDisconnected = 2131755011;
        public static final int CaldavioTopLabelUpdating = 2131755012;
        public static final int app_name = 2131755056;
        public static final int empty_msg_frg = 2131755142;
        public static final int hello_blank_fragment = 2131755184;
        public static final int caldavio_action_info = 2131755310;
        public static final int caldavio_send_btn = 2131755312;
        public static final int title_activity_caldavio = 2131755323;

        private string() {
        }
    }

    public static final class style {
        public static final int CaldavioTheme = 2131820758;

        private style() {
        }
    }

    private R() {
    }
}
