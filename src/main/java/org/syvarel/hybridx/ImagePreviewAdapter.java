/*
 * Pager adapter that shows one zoomable preview page per media item and reuses page views the
 * pager has destroyed. destroyItem detaches a page and queues its view. instantiateItem takes a
 * queued view or inflates a new one, resets it, loads the thumbnail through the global image
 * loader, and wires clicks to the optional listener with the page position. Video items also get a
 * visible play button.
 */
package org.syvarel.hybridx;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.LinkedList;
import java.util.List;

import org.syvarel.hybridx.views.mediapicker.view.PinchImageView;

public class ImagePreviewAdapter extends PagerAdapter {
    public interface OnItemActionListener {
        void onItemClick(View v, int position);

        void onPlayClick(View v, int position);
    }

    private Context context;
    private List<MediaItem> items;
    /**
     * Holds views detached by destroyItem; instantiateItem reuses them first in, first out.
     */
    private LinkedList<View> recycledViews = new LinkedList<>();
    private OnItemActionListener listener;

    public ImagePreviewAdapter(Context context, List<MediaItem> items) {
        this.context = context;
        this.items = items;
    }

    private void dispatchItemClick(int position, View v) {
        if (listener != null) {
            listener.onItemClick(v, position);
        }
    }

    private void dispatchPlayClick(int position, View v) {
        if (listener != null) {
            listener.onPlayClick(v, position);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        recycledViews.add(view);
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager drop and rebuild every page on
        // notifyDataSetChanged, so changes to items show up.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        MediaItem itm = items.get(position);
        View layout;
        if (recycledViews.size() > 0) {
            layout = recycledViews.remove();
        } else {
            layout = LayoutInflater.from(context).inflate(R.layout.hybridx_preview_item, container, false);
        }
        PinchImageView imageView = layout.findViewById(R.id.imageView);
        // A reused view may still hold the previous page's zoom and pan, so it is reset before it
        // shows a new image.
        imageView.reset();
        imageView.setOnClickListener(v -> dispatchItemClick(position, v));
        try {
            MediaItem item = items.get(position);
            GlobalConfig config = GlobalConfig.getInstance();
            config.getImageLoader().displayThumbnail(imageView, item.getUri());
        } catch (Exception e) {
            Log.e("ImagePreViewAdapter","", e);
        }

        ImageView playButton = layout.findViewById(R.id.playButton);
        if (itm.getType() == MediaItem.MediaType.VIDEO) {
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(v -> dispatchPlayClick(position, v));
        } else {
            playButton.setVisibility(View.GONE);
            // Clears any play listener left on a recycled view from an earlier video page.
            playButton.setOnClickListener(null);
        }

        container.addView(layout);
        return layout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == object;
    }

}
