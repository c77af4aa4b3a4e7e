/*
 * Gives the view ids of the hybrid page, its status dialog and prompt inputs, and of the media
 * picker and its folder rows, constant names that copy R.id values. Callers look views up through
 * these names and never read R directly.
 */
package org.syvarel.hybridx;

/**
 * View ids of the library's layouts.
 */
public final class IdRes {
    public static final int PAGE_CONTAINER = R.id.page_container;
    public static final int TOOLBAR = R.id.toolbar;
    public static final int statusRoot = R.id.status_root;
    public static final int statusMessage = R.id.status_message;
    public static final int statusConfirm = R.id.status_confirm;
    public static final int statusCancel = R.id.status_cancel;
    public static final int ROOT_LAYOUT = R.id.root_layout;
    public static final int WEB_VIEW = R.id.web_view;
    public static final int PROGRESS_BAR = R.id.progress_bar;
    public static final int BOTTOM_PROGRESS_BAR = R.id.bottom_progress_bar;
    public static final int INPUT_TEXT = R.id.input_text;
    public static final int INPUT_SINGLE = R.id.input_single;
    public static final int INPUT_FIRST = R.id.input_first;
    public static final int INPUT_SECOND = R.id.input_second;

    /**
     * The media picker's ids start here. Several names differ from their resources: CONFIRM_BUTTON
     * holds hx_media_preview and RECYCLER_VIEW holds hx_media_grid. When you edit a layout, search
     * by the resource name.
     */
    public static final int BACK_BUTTON = R.id.hx_media_back;
    public static final int TITLE_TEXT = R.id.hx_media_title;
    public static final int CONFIRM_TEXT = R.id.hx_media_confirm;
    public static final int TIME_TEXT = R.id.hx_media_time;
    public static final int BOTTOM_BAR = R.id.hx_media_bottom_bar;
    public static final int FOLDER_TEXT = R.id.hx_media_folder;
    public static final int CONFIRM_BUTTON = R.id.hx_media_preview;
    public static final int RECYCLER_VIEW = R.id.hx_media_grid;
    public static final int TOP_BAR = R.id.hx_media_top_bar;
    public static final int PAGER = R.id.hx_media_pager;
    public static final int CROP_BUTTON = R.id.hx_media_crop;
    public static final int SELECT_BUTTON = R.id.hx_media_select;
    public static final int SELECT_ICON = R.id.hx_media_select_icon;
    /**
     * These four lowercase constants point at the folder row's hx_folder_* views, not at the
     * picker screen.
     */
    public static final int thumbnail = R.id.hx_folder_thumbnail;
    public static final int title = R.id.hx_folder_title;
    public static final int count = R.id.hx_folder_count;
    public static final int checked = R.id.hx_folder_checked;

    /**
     * The private constructor means the class only holds constants and is never created.
     */
    private IdRes() {
    }
}
