package vpn.privateme;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int ic_launcher_background = 2131034206;
        public static final int purple_200 = 2131034739;
        public static final int purple_500 = 2131034740;
        public static final int purple_700 = 2131034741;
        public static final int teal_200 = 2131034754;
        public static final int teal_700 = 2131034755;
        public static final int white = 2131034758;

        private color() {
        }
    }

    public static final class drawable {
        public static final int close = 2131165314;
        public static final int cloud = 2131165315;
        public static final int gradient = 2131165321;
        public static final int ic_launcher_background = 2131165326;
        public static final int ic_launcher_foreground = 2131165327;
        public static final int ic_stat_name = 2131165336;
        public static final int rounds = 2131165409;
        public static final int tv_banner = 2131165413;

        private drawable() {
        }
    }

    public static final class id {
        public static final int closeButton = 2131230840;
        public static final int cloudImg = 2131230842;
        public static final int roundsImg = 2131231072;
        public static final int subscribeBtn = 2131231148;
        public static final int textView = 2131231171;
        public static final int textView2 = 2131231172;
        public static final int textView3 = 2131231173;
        public static final int txtLegal = 2131231199;
        public static final int txtProduct = 2131231200;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_paywall = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher_foreground = 2131558400;
        public static final int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_NoCatchVPN = 2131755618;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131886081;
        public static final int data_extraction_rules = 2131886082;

        private xml() {
        }
    }
}
