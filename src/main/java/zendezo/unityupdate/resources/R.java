package zendezo.unityupdate.resources;

public final class R {
    private R() {
    }
    public static final class attr {
        public static int errorTextAppearance=2130968731;
        public static int tabIndicatorColor=2130968852;
        public static int tabModeName=2130968853;
        public static int tabSelectedTextColor=2130968854;
        public static int tabTextColor=2130968855;
        private attr() {}
    }
    public static final class drawable {
        public static int app_banner=2131230812;
        public static int app_icon=2131230813;
        public static int app_icon_round=2131230814;
        public static int ic_launcher_background=2131230884;
        public static int ic_launcher_foreground=2131230885;
        public static int large_notification_icon=2131230886;
        public static int small_notification_icon=2131230901;
        private drawable() {}
    }
    public static final class styleable {
        public static int foo_errorTextAppearance=0;
        public static int foo_tabIndicatorColor=1;
        public static int foo_tabModeName=2;
        public static int foo_tabSelectedTextColor=3;
        public static int foo_tabTextColor=4;
        public static int[] foo=new int[] {
            2130968731,
            2130968852,
            2130968853,
            2130968854,
            2130968855
        };
        private styleable() {}
    }
    public static final class xml {
        public static int network_security_config=2131951619;
        private xml() {}
    }
}
