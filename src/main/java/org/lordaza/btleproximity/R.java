package org.lordaza.btleproximity;

public final class R {
    private R() {}
    public static final class color {
        public static int ic_launcher_background = 0x7f020004;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_stat_beacon = 0x7f040007;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f090003;
        public static int btn_battery = 0x7f090004;
        public static int btn_start = 0x7f090005;
        public static int btn_stop = 0x7f090006;
        public static int expl_payload = 0x7f090013;
        public static int notif_channel_name = 0x7f09005a;
        public static int notif_running = 0x7f09005b;
        public static int notif_starting = 0x7f09005c;
        public static int status_bt_off = 0x7f090065;
        public static int status_failed = 0x7f090066;
        public static int status_permission = 0x7f090067;
        public static int status_permission_denied = 0x7f090068;
        public static int status_rotate = 0x7f090069;
        public static int status_running = 0x7f09006a;
        public static int status_starting = 0x7f09006b;
        public static int status_stopped = 0x7f09006c;
        public static int status_unsupported = 0x7f09006d;
        private string() {}
    }
}
