package org.syvarel.hybridx;

/**
 * Process-wide settings of the media picker, created lazily with double-checked locking. The volatile field
 * makes the finished instance visible to other threads.
 */
public class GlobalConfig {

    private static volatile GlobalConfig instance;

    public static GlobalConfig getInstance() {
        if (instance == null) {
            synchronized (SelectionManager.class) {
                if (instance == null) {
                    instance = new GlobalConfig();
                }
            }
        }
        return instance;
    }

    private GlobalConfig() {

    }

    /**
     * Throws instead of returning null, so callers fail at once when setImageLoader was never
     * called.
     */
    public ImageLoader getImageLoader() throws Exception {
        if (imageLoader == null) {
            throw new Exception("imageLoader is null");
        }
        return imageLoader;
    }


    //设置最多可选的数量
    public void setMaxCount(int count) {
        // Mode follows the max count: 1 or fewer gives mode 0 (isSingleSelect true), and 4 gives
        // mode 1. A later setMode call overrides this.
        setMode(count <= 1 ? 0 : 1);
        this.maxCount = count;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
    }


    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setImageEnabled(boolean imageEnabled) {
        this.imageEnabled = imageEnabled;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public String getTitle() {
        return title;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    public boolean isImageEnabled() {
        return imageEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isSingleSelect() {
        return this.mode == 0;
    }

    private int mode = 0;
    private String title;
    private ImageLoader imageLoader;
    /**
     * Defaults are one item in mode 0, images and videos on, preview off.
     */
    private int maxCount = 1;
    private boolean editable;
    private boolean previewEnabled;
    private boolean imageEnabled = true;
    private boolean videoEnabled = true;
}
