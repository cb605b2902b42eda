package com.garvito.diceelementalist.gp;

public final class R {
    private R() {
    }

    public static final class dimen {
        public static int banner_height = 2131099734;

        private dimen() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131886083;

        private xml() {
        }
    }

    public static final class drawable {
        public static int smallicon = 2131165569;

        private drawable() {
        }
    }

    public static final class id {
        public static int bannerContainer = 2131230811;

        private id() {
        }
    }

    public static final class layout {
        public static int frame_layout = 2131427368;

        private layout() {
        }
    }

    public static final class string {
        public static int app_id = 2131689501;
        public static int app_name = 2131689502;
        public static int banner_scale = 2131689514;
        public static int gcm_defaultSenderId = 2131689589;
        public static int google_api_key = 2131689591;
        public static int google_app_id = 2131689592;
        public static int google_crash_reporting_api_key = 2131689593;
        public static int google_storage_bucket = 2131689594;
        public static int notifyContent1 = 2131689652;
        public static int notifyContent2 = 2131689653;
        public static int notifyContent3 = 2131689654;
        public static int notifyTitle1 = 2131689655;
        public static int notifyTitle2 = 2131689656;
        public static int notifyTitle3 = 2131689657;
        public static int project_id = 2131689667;

        private string() {
        }
    }
}
