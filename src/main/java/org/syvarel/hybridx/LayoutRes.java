/*
 * Names the layouts of the hybrid page, its spinner row, status dialog and three prompt variants,
 * and of the media picker, its preview and its folder row.
 */
package org.syvarel.hybridx;

/**
 * Layout resources of the library's screens.
 */
public final class LayoutRes {
    public static final int ACTIVITY_HYBRID = R.layout.hx_activity_hybrid;
    public static final int SPINNER_ITEM = R.layout.hx_spinner_item;
    public static final int statusDialog = R.layout.hx_status_dialog;
    public static final int ACTIVITY_REMOTE = R.layout.hx_activity_remote;
    public static final int PROMPT_SINGLE = R.layout.hx_prompt_single;
    public static final int PROMPT_PASSWORD = R.layout.hx_prompt_password;
    public static final int PROMPT_DOUBLE = R.layout.hx_prompt_double;

    /**
     * The media picker layouts use the hybridx_ prefix, not hx_.
     */
    public static final int ACTIVITY_MEDIA_PICK = R.layout.hybridx_activity_media_pick;
    public static final int ACTIVITY_MEDIA_PREVIEW = R.layout.hybridx_activity_media_preview;
    public static final int folderItem = R.layout.hybridx_folder_item;

    private LayoutRes() {
    }
}
