package ir.telnotor.app;

public final class R {
    private R() {}

    public static final class color {
        public static int brand_bg = 0x7f050021;
        public static int white = 0x7f05030d;
        public static int icon_bg = 0x7f050064;
        public static int brand_green = 0x7f050023;
        public static int splash_bg = 0x7f050303;
        public static int system_bar = 0x7f05030a;
        public static int brand_black = 0x7f050022;
        public static int brand_green_dark = 0x7f050024;
        public static int brand_text = 0x7f050025;

        private color() {}
    }

    public static final class drawable {
        public static int logo_brand = 0x7f07009b;
        public static int ic_launcher_foreground = 0x7f070090;
        public static int ic_notification = 0x7f070098;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;
        public static int network_security_config = 0x7f120001;

        private xml() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int loading = 0x7f0f003b;
        public static int camera_capture = 0x7f0f002b;
        public static int choose_gallery = 0x7f0f002f;
        public static int file_chooser_title = 0x7f0f0037;
        public static int download_started = 0x7f0f0031;
        public static int permission_needed = 0x7f0f00a8;
        public static int push_listening = 0x7f0f00a9;
        public static int retry = 0x7f0f00aa;
        public static int open_settings = 0x7f0f00a2;
        public static int offline_body = 0x7f0f00a0;
        public static int offline_title = 0x7f0f00a1;
        public static int update_title = 0x7f0f00b5;
        public static int update_body = 0x7f0f00b2;
        public static int update_now = 0x7f0f00b4;
        public static int update_later = 0x7f0f00b3;

        private string() {}
    }

    public static final class style {
        public static int Theme_TelnoTorApp = 0x7f100227;

        private style() {}
    }

    public static final class id {
        public static int splashOverlay = 0x7f0801a0;
        public static int splashImage = 0x7f08019f;
        public static int retryButton = 0x7f08016e;
        public static int webView = 0x7f0801f6;
        public static int offlineBox = 0x7f080142;
        public static int offlineLogo = 0x7f080143;
        public static int offlineTitle = 0x7f080144;
        public static int offlineBody = 0x7f080141;
        public static int root = 0x7f080174;
        public static int loadingOverlay = 0x7f0800f1;
        public static int progressBar = 0x7f080167;
        public static int swipeRefresh = 0x7f0801b6;

        private id() {}
    }
}
