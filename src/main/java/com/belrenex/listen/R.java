package com.belrenex.listen;

public final class R {
    private R() {}

    public static final class color {
        public static int icon_background = 0x7f020002;

        private color() {}
    }

    public static final class drawable {
        public static int ic_note = 0x7f040000;
        public static int icon_foreground = 0x7f040001;
        public static int puppy = 0x7f04005a;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        public static int AppThemeBase = 0x7f0a0001;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;

        private xml() {}
    }
}
