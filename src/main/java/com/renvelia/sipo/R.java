package com.renvelia.sipo;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f050074;
    }

    public static final class drawable {
        private drawable() {}

        public static int launch_background = 0x7f0700bb;
        public static int new_logo = 0x7f0700f7;
    }

    public static final class id {
        private id() {}

        public static int flutter_presentation_view = 0x7f0800bd;
    }

    public static final class layout {
        private layout() {}

        public static int presentation_view = 0x7f0b0083;
        public static int sample = 0x7f0b0084;
        public static int secondary_display = 0x7f0b0085;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int launcher_icon_kiosk = 0x7f0d0000;
        public static int launcher_icon_order = 0x7f0d0001;
        public static int launcher_icon_silver = 0x7f0d0002;
        public static int launcher_icon_sipo = 0x7f0d0003;
        public static int launcher_icon_takey = 0x7f0d0004;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;
        public static int default_web_client_id = 0x7f100043;
        public static int facebook_app_id = 0x7f100054;
        public static int fb_login_protocol_scheme = 0x7f100058;
        public static int gcm_defaultSenderId = 0x7f10005a;
        public static int google_api_key = 0x7f10005b;
        public static int google_app_id = 0x7f10005c;
        public static int google_crash_reporting_api_key = 0x7f10005d;
        public static int google_storage_bucket = 0x7f10005e;
        public static int project_id = 0x7f1000cd;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 0x7f110125;
        public static int NormalTheme = 0x7f11013a;
    }

    public static final class xml {
        private xml() {}

        public static int device_filter = 0x7f130002;
        public static int device_filter1 = 0x7f130003;
        public static int filepaths = 0x7f130004;
        public static int provider_paths = 0x7f130006;
    }

}
