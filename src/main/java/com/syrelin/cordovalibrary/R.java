package com.syrelin.cordovalibrary;

public final class R {
    public static final class style {
        public static final int AppBaseTheme = 2131296385;
        public static final int AppTheme = 2131296386;
        public static final int Theme_Translucent = 2131296492;
    }
    public static final class string {
        public static final int app_name = 2131099669;
    }
}
