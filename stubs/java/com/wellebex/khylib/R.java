package com.wellebex.khylib;

/**
 * Stand-in for the account-opening SDK's R class (the SDK is not served by any registry): the ids
 * that PhotoManager reads, pointing at this app's resources of the same names.
 */
public final class R {
    public static final class layout {
        public static final int photo_select_dialog = com.selratra.android.R.layout.photo_select_dialog;
    }

    public static final class style {
        public static final int transparentFrameWindowStyle = com.selratra.android.R.style.transparentFrameWindowStyle;
        public static final int main_menu_animstyle = com.selratra.android.R.style.main_menu_animstyle;
    }

    public static final class id {
        public static final int btn_Camera = com.selratra.android.R.id.btn_Camera;
        public static final int btn_Gallery = com.selratra.android.R.id.btn_Gallery;
        public static final int btn_write = com.selratra.android.R.id.btn_write;
        public static final int btn_Cancel = com.selratra.android.R.id.btn_Cancel;
        public static final int photo_line = com.selratra.android.R.id.photo_line;
    }

    public static final class drawable {
        public static final int photo_zhijiao_selector = com.selratra.android.R.drawable.photo_zhijiao_selector;
    }
}
