/*
 * Names the string resources of the hybrid page's dialogs, prompts, permission, fingerprint and
 * status messages, and of the media picker's titles, counts and errors. Each one is a constant
 * copied from R.string.
 */
package org.syvarel.hybridx;

/**
 * String resources of the library. The media messages are the ones WebBridge reads from R.string.
 */
public final class StringRes {
    public static final int noAppToOpen = R.string.hx_no_app_to_open;
    /**
     * These names differ from their resources: permission_tips, local_media_read_prohibition,
     * capture_unknown_mime_tips and app_not_found. When you edit a text, search by the resource
     * name.
     */
    public static final int permissionTip = R.string.permission_tips;
    public static final int storageNotMounted = R.string.local_media_read_prohibition;
    public static final int unsupportedMime = R.string.capture_unknown_mime_tips;
    public static final int cameraNotFound = R.string.app_not_found;
    /**
     * The four status texts.
     */
    public static final int statusInProgress = R.string.hx_status_in_progress;
    public static final int statusWarning = R.string.hx_status_warning;
    public static final int statusFailed = R.string.hx_status_failed;
    public static final int statusCompleted = R.string.hx_status_completed;
    /**
     * Labels for the dialog buttons and titles.
     */
    public static final int OK = R.string.hx_confirm;
    public static final int CANCEL = R.string.hx_cancel;
    public static final int TITLE_NOTICE = R.string.hx_title_notice;
    public static final int TITLE_CONFIRM = R.string.hx_title_confirm;
    public static final int TITLE_PROMPT = R.string.hx_title_prompt;
    /**
     * Messages for a device with no screen lock, for the fingerprint prompt and its password
     * fallback, and for the location permission rationale.
     */
    public static final int lockScreenNotSet = R.string.hx_lock_screen_not_set;
    public static final int fingerprintTitle = R.string.hx_fingerprint_title;
    public static final int usePassword = R.string.hx_use_password;
    public static final int location_permission_rationale = R.string.location_permission_rationale;

    /**
     * The media picker's strings start here. All of them use the hx_media_ prefix.
     */
    public static final int LOADING_MESSAGE = R.string.hx_media_loading;
    public static final int TITLE_IMAGES = R.string.hx_media_title_images;
    public static final int TITLE_VIDEOS = R.string.hx_media_title_videos;
    public static final int TITLE_MEDIA = R.string.hx_media_title_media;
    public static final int SELECT_ONE_FIRST = R.string.hx_media_select_one_first;
    public static final int MAX_REACHED_MESSAGE = R.string.hx_media_max_reached;
    /**
     * NO_SELECTION points at hx_media_done and SELECTED_COUNT_FORMAT at hx_media_done_count. Any
     * format arguments are defined in the resource.
     */
    public static final int NO_SELECTION = R.string.hx_media_done;
    public static final int SELECTED_COUNT_FORMAT = R.string.hx_media_done_count;
    public static final int PERMISSION_DENIED = R.string.hx_media_permission_denied;
    /**
     * The names do not mirror each other: allImages holds hx_media_all, while allVideos holds
     * hx_media_videos.
     */
    public static final int allImages = R.string.hx_media_all;
    public static final int allVideos = R.string.hx_media_videos;
    public static final int itemCount = R.string.hx_media_item_count;

    /**
     * The private constructor means the class only holds constants and is never created.
     */
    private StringRes() {
    }
}
