package com.alnolin.integrationhub.runtimepermissions;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131230730;
        private string() {
        }
    }
}
