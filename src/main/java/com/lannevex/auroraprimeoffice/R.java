package com.lannevex.auroraprimeoffice;

/** Resource identifiers. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2131296257;
        public static int app_package = 2131296258;
        public static int app_url_scheme = 2131296259;
        public static int assistant_action = 2131296260;
        public static int assistant_category = 2131296261;
        public static int save_complete = 2131296269;
        public static int save_failed = 2131296270;
        public static int shortcut_new_docx = 2131296271;
        public static int shortcut_new_docx_long = 2131296272;
        public static int shortcut_new_pptx = 2131296273;
        public static int shortcut_new_pptx_long = 2131296274;
        public static int shortcut_open_document = 2131296275;
        public static int shortcut_open_document_long = 2131296276;
        public static int shortcut_recent = 2131296277;
        public static int shortcut_recent_long = 2131296278;
        public static int startup_loading = 2131296279;
    }

    public static final class color {
        private color() {}

        public static int aurora_icon_background = 2130837506;
        public static int aurora_surface = 2130837507;
        public static int aurora_system_bar = 2130837508;
        public static int aurora_text_secondary = 2130837509;
    }

    public static final class style {
        private style() {}

        public static int Theme_AuroraPrimeOffice = 2131361797;
    }

    public static final class xml {
        private xml() {}

        public static int note_camera_paths = 2131492864;
        public static int shortcuts = 2131492865;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 2130968576;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }
}
