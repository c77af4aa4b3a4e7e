/*
 * Loads the device's images and videos and hands them, grouped, to a callback. run executes both
 * store queries one after the other on whatever thread runs the task, merges the results through
 * ImageFolders.groupImagesWithVideos, then reports once to the listener.
 */
package org.syvarel.hybridx;

import android.content.Context;

import java.util.ArrayList;

public class MediaLoadTask implements Runnable {

    private ImageQuery imageQuery;
    private VideoQuery videoQuery;
    private Context context;
    private ImageListCallback listener;


    public MediaLoadTask(Context context, ImageListCallback listener) {
        this.context = context;
        this.listener = listener;
        imageQuery = new ImageQuery(context);
        videoQuery = new VideoQuery(context);
    }


    @Override
    public void run() {
        // Start with empty lists so grouping still receives non-null input if a query object is
        // absent.
        ArrayList<MediaItem> images = new ArrayList<>();
        ArrayList<MediaItem> videoList = new ArrayList<>();

        if (imageQuery != null) {
            images = imageQuery.query();
        }

        if (videoQuery != null) {
            videoList = videoQuery.query();
        }

        if (listener != null) {
            // The callback fires on the same thread that ran run(), not necessarily the UI thread.
            listener.onImagesLoaded(ImageFolders.groupImagesWithVideos(context, images, videoList));
        }
    }
}
