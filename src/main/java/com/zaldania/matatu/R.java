package com.zaldania.matatu;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_background_color = 2131034200;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2131165360;
        public static int ic_launcher_foreground = 2131165361;
        public static int icon = 2131165362;
        public static int notification_icon = 2131165370;

        private drawable() {
        }
    }

    public static final class id {
        public static int adview = 2131230786;
        public static int txt_error = 2131230963;
        public static int txt_nickname = 2131230964;

        private id() {
        }
    }

    public static final class layout {
        public static int ad_layout = 2131361820;
        public static int change_nickname_dialog = 2131361826;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131558440;
        public static int default_web_client_id = 2131558478;
        public static int firebase_database_url = 2131558484;
        public static int gcm_defaultSenderId = 2131558485;
        public static int google_api_key = 2131558486;
        public static int google_app_id = 2131558487;
        public static int google_crash_reporting_api_key = 2131558488;
        public static int google_storage_bucket = 2131558489;
        public static int project_id = 2131558514;

        private string() {
        }
    }

    public static final class style {
        public static int GdxTheme = 2131624096;

        private style() {
        }
    }

    public static final class xml {
        public static int provider_paths = 2131755009;

        private xml() {
        }
    }
}
