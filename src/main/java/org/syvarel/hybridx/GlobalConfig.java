package org.syvarel.hybridx;

/**
 * Process-wide settings singleton, created lazily with double-checked locking. The volatile field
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


    //设置同时线程的数量
    public void setThreadCount(int count) {
        // Mode follows the thread count: 1 or fewer gives mode 0 (isDefaultMode true), and 4 gives
        // mode 1. A later setMode call overrides this.
        setMode(count <= 1 ? 0 : 1);
        this.threadCount = count;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }


    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThumbnailEnabled(boolean thumbnailEnabled) {
        this.thumbnailEnabled = thumbnailEnabled;
    }

    public String getName() {
        return name;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public boolean isThumbnailEnabled() {
        return thumbnailEnabled;
    }

    public boolean isDefaultMode() {
        return this.mode == 0;
    }

    private int mode = 0;
    private String name;
    private ImageLoader imageLoader;
    /**
     * Defaults are one thread in mode 0, cache and thumbnails on, video off.
     */
    private int threadCount = 1;
    private boolean debugEnabled;
    private boolean videoEnabled;
    private boolean cacheEnabled = true;
    private boolean thumbnailEnabled = true;
}
