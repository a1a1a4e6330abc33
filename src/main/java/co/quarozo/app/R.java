package co.quarozo.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int quarozo_logo = 0x7f010000;
        public static int fz_app_icon = 0x7f010001;
        public static int ic_launcher_foreground = 0x7f010002;
        private drawable() {}
    }
    public static final class mipmap { public static int ic_launcher = 0x7f030000; private mipmap() {} }
    public static final class font { public static int tajawal_bold = 0x7f020000; public static int tajawal_regular = 0x7f020001; private font() {} }
    public static final class style { public static int AppTheme = 0x7f040000; public static int AppThemeBase = 0x7f040001; private style() {} }
}
