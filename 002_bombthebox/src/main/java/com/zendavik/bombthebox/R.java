package com.zendavik.bombthebox;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int adView=0x7f060000;
        public static final int glSurface=0x7f060001;
        public static final int image=0x7f060003;
        public static final int text=0x7f060004;
        public static final int toast_layout_root=0x7f060002;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int toast_layout=0x7f030001;
    }
    public static final class raw {
        public static final int facebook=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
