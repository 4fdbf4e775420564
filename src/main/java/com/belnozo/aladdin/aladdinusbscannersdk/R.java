package com.belnozo.aladdin.aladdinusbscannersdk;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050024;
        public static int purple_200 = 0x7f05030e;
        public static int purple_500 = 0x7f05030f;
        public static int purple_700 = 0x7f050310;
        public static int teal_200 = 0x7f05031e;
        public static int teal_700 = 0x7f05031f;
        public static int white = 0x7f050322;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f0700ad;
        public static int ic_launcher_foreground = 0x7f0700ae;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_AladdinUsbScannerSdk = 0x7f11022f;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
    }

}
