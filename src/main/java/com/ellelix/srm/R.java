package com.ellelix.srm;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 2130968603;
        public static int shopsrm_launcher_foreground = 2130968620;

        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2130837523;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131361795;
        public static int gcm_defaultSenderId = 2131361828;
        public static int google_api_key = 2131361829;
        public static int google_app_id = 2131361830;
        public static int google_crash_reporting_api_key = 2131361831;
        public static int google_storage_bucket = 2131361832;
        public static int project_id = 2131361842;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131427328;

        private style() {}
    }
}
