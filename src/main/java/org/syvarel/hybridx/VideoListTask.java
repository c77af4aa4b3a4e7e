package org.syvarel.hybridx;

import android.content.Context;

import java.util.ArrayList;

/**
 * Queries videos and hands the grouped result to the callback on whichever thread runs this. If
 * there is no loader, an empty list is grouped instead.
 */
public class VideoListTask implements Runnable {

    private VideoQuery loader;
    private ImageListCallback callback;

    private Context context;

    public VideoListTask(Context context, ImageListCallback callback) {
                this.context = context;
                this.callback = callback;
                this.loader = new VideoQuery(context);
    }

    @Override
    public void run() {
        ArrayList<MediaItem> videos = new ArrayList<>();
        if (loader != null) {
            videos = loader.query();
        }
        if (callback != null) {
            callback.onImagesLoaded(ImageFolders.groupVideos(context,videos));
        }
    }
}
