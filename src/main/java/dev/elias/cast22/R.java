package dev.elias.cast22;

public final class R {
    public static final class style { public static final int AppTheme = 0x7f030000; }
    public static final class drawable {
        public static final int banner = 0x7f010000;
        public static final int icon = 0x7f010001;
    }
    public static final class id {
        public static final int home = 0x7f02000e;
        public static final int receiver_name = 0x7f020013;
        public static final int quality = 0x7f020012;
        public static final int fps = 0x7f02000d;
        public static final int audio = 0x7f020003;
        public static final int pin_required = 0x7f020011;
        public static final int keep_awake = 0x7f02000f;
        public static final int about_licenses = 0x7f020000;
        public static final int save_settings = 0x7f020014;
        public static final int cancel_settings = 0x7f020004;
        public static final int video_surface = 0x7f020019;
        public static final int stream_bar = 0x7f020016;
        public static final int dock_connect = 0x7f02000a;
        public static final int dock_network = 0x7f02000b;
        public static final int dock_settings = 0x7f02000c;
        public static final int dock_about = 0x7f020009;
        public static final int status_label = 0x7f020015;
        public static final int action_pause = 0x7f020001;
        public static final int action_restart = 0x7f020002;
        public static final int disconnect = 0x7f020008;
        public static final int close_dialog = 0x7f020005;
        public static final int dialog_title = 0x7f020007;
        public static final int device_name = 0x7f020006;
        public static final int pin_code = 0x7f020010;
        public static final int update_later = 0x7f020018;
        public static final int update_download = 0x7f020017;
    }
}
