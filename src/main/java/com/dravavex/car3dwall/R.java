package com.dravavex.car3dwall;

public final class R {
    public static final class mipmap { public static final int drive = 0x7f020000; }
    public static final class drawable {
        public static final int drive_badge = 0x7f010000;
        public static final int midnight = 0x7f010002;
        public static final int fastback = 0x7f010001;
    }
    public static final class xml { public static final int wallpaper = 0x7f050000; }
    public static final class string { public static final int description = 0x7f030000; }
    public static final class style {
        public static final int HanLaunch = 0x7f040001;
        public static final int HanBase = 0x7f040000;
    }
}
