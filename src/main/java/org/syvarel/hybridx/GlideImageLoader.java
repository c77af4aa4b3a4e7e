/*
 * Implements ImageLoader on Glide using two prebuilt option sets. displayImage center-crops, skips
 * animation, decodes as RGB_565 and shows placeholder and error drawables. displayThumbnail
 * bypasses the memory cache and sets only the error drawable. clearCache empties Glide's memory
 * cache for the context given at construction.
 */
package org.syvarel.hybridx;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

public class GlideImageLoader implements ImageLoader {

    private RequestOptions defaultOptions;
    private RequestOptions uncachedOptions;
    private Context context;

    public GlideImageLoader(Context context) {
        // RGB_565 uses two bytes per pixel, half of ARGB_8888, but keeps no alpha channel.
        defaultOptions = new RequestOptions()
                .centerCrop()
                .dontAnimate()
                .format(DecodeFormat.PREFER_RGB_565)
                .placeholder(PlaceholderIds.placeholder)
                .error(PlaceholderIds.errorRes);

        uncachedOptions = new RequestOptions()
                .skipMemoryCache(true)
                .error(PlaceholderIds.errorRes);

        this.context = context;
    }

    @Override
    public void displayImage(ImageView imageView, Uri uri) {
        // Binding the request to the ImageView's context ties the load to that context's
        // lifecycle.
        Glide.with(imageView.getContext())
                .load(uri)
                .apply(defaultOptions)
                .into(imageView);
    }

    @Override
    public void clearCache() {
        Glide.get(context).clearMemory();
    }

    @Override
    public void displayThumbnail(ImageView imageView, Uri uri) {
        Glide.with(imageView.getContext())
                .load(uri)
                .apply(uncachedOptions)
                .into(imageView);
    }
}
