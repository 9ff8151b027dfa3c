package com.tallelio.flutter_mio;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int jpush_notification_icon = 2131165330;
        public static int launch_background = 2131165333;
        public static int launch_background_image = 2131165334;
        public static int launch_slogan = 2131165335;
        public static int launch_splash_slogan = 2131165336;

        private drawable() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820546;
        public static int network_security_config = 2131820551;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 2131623968;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131689640;
        public static int NormalTheme = 2131689641;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class color {
        public static int auth_agreement_color = 2131034140;
        public static int auth_agreement_link_color = 2131034141;
        public static int auth_number_color = 2131034142;
        public static int auth_switch_text_color = 2131034143;
        public static int launch_background_color = 2131034196;

        private color() {
        }
    }
}
