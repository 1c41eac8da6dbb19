package com.lanneto.castlestorm;

public final class R {
    private R() {
    }

    public static final class color {
        public static int staticSplashScreenBackgroundColor = 0x7f06036e;
        public static int windowSplashScreenAnimatedIconColor = 0x7f06038e;
        public static int windowSplashScreenIconBackgroundColor = 0x7f06038f;

        private color() {
        }
    }

    public static final class drawable {
        public static int unity_static_splash = 0x7f0803a7;

        private drawable() {
        }
    }

    public static final class id {
        public static int unitySurfaceView = 0x7f0a0487;

        private id() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 0x7f100000;
        public static int app_icon_round = 0x7f100001;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int applovin_settings = 0x7f120001;

        private raw() {
        }
    }

    public static final class string {
        public static int FreeformWindowOrientation_landscape = 0x7f130001;
        public static int FreeformWindowOrientation_portrait = 0x7f130002;
        public static int FreeformWindowSize_maximize = 0x7f130003;
        public static int FreeformWindowSize_phone = 0x7f130004;
        public static int FreeformWindowSize_tablet = 0x7f130005;
        public static int app_name = 0x7f130058;
        public static int game_view_content_description = 0x7f130126;

        private string() {
        }
    }

    public static final class style {
        public static int BaseUnityTheme = 0x7f140121;
        public static int UnityThemeSelector = 0x7f14034e;
        public static int UnityThemeSelector_Translucent = 0x7f14034f;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f160003;

        private xml() {
        }
    }
}
