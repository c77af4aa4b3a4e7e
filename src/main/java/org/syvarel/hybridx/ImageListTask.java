/*
 * Runnable that queries device images through ImageQuery, groups them into MediaAlbum lists via
 * ImageFolders and hands the result to the callback on whichever thread runs it.
 */
package org.syvarel.hybridx;

import android.content.Context;

import java.util.ArrayList;

public class ImageListTask implements Runnable {

    private Context context;
    private ImageQuery query;
    private ImageListCallback callback;

    public ImageListTask(Context context, ImageListCallback callback){
        this.context = context;
        this.callback = callback;
        this.query = new ImageQuery(context);
    }

    @Override
    public void run() {
        ArrayList<MediaItem> items = new ArrayList<>();
        if (query != null){
            items = query.query();
        }

        if (callback != null){
            callback.onImagesLoaded(ImageFolders.groupImages(this.context, items));
        }
    }
}
