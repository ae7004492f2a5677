package am.skynet.sip;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_sip = 0x7f040015;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f090000;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0b0000;
    }
}
