package com.sylebex.obbdownloader;

public final class R {
    private R() {}

    public static final class style {
        public static final int noWindowAnimationTheme = 0x7f090003;

        private style() {}
    }

    /**
     * Xml references. Contains references to xml resources.
     */
    public static final class xml {
        public static final int network_security_config = 0x7f0a0001;

        private xml() {}
    }

    public static final class drawable {
        public static final int splash_image = 0x7f030000;

        private drawable() {}
    }

    public static final class layout {
        public static final int obbdownloader = 0x7f050003;

        private layout() {}
    }

    public static final class id {
        public static final int progressBar = 0x7f040008;

        private id() {}
    }
}
