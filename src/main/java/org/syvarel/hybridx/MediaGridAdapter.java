/*
 * Binds a list of MediaItem to grid cells that are one quarter of the screen's first measured size
 * tall. Each thumbnail loads through the global image loader. The mark comes from
 * SelectionManager, and videos get a duration label. Both tap handlers read the holder's position
 * at click time. Callers should resolve it through getItem, because a detached holder reports -1.
 */
package org.syvarel.hybridx;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Square cells of the picker's grid, four to a row. A tap on the mark toggles the selection
 * (onItemSelected); a tap elsewhere opens the item (onItemClick). Single mode shows no marks.
 */
public class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.GridViewHolder> {

    public interface OnItemActionListener {
        void onItemSelected(View view, int position);

        void onItemClick(View view, int position);
    }

    private Context context;
    /**
     * The list is held by reference, not copied. If the caller changes it later, it must call a
     * notify method before the grid shows the change.
     */
    private List<MediaItem> items;
    private OnItemActionListener listener;
    /**
     * The cell height in pixels is the first value from TimeUtils.getScreenSize, divided by 4 with
     * integer division: 1080 gives 270. It is computed once in the constructor, so it keeps that
     * value afterwards.
     */
    private int cellSize;

    public MediaGridAdapter(Context context, List<MediaItem> items) {
        this.context = context;
        this.items = items;
        this.cellSize = TimeUtils.getScreenSize(context)[0] / 4;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Null for a position outside the list, such as -1 for an empty grid.
     */
    public MediaItem getItem(int position) {
        return items == null || position < 0 || position >= items.size() ? null : items.get(position);
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.hybridx_media_grid_item, parent, false);
        // Only the height is forced to cellSize. The width is left to the grid, so cells are
        // square only when the column width matches.
        view.getLayoutParams().height = cellSize;
        return new GridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        // The list is read without a null check. This holds because getItemCount reports 0 for a
        // null list, and then no cell is bound.
        MediaItem item = items.get(position);
        // A failing image load is only logged, so the mark and duration are still bound for that
        // cell.
        try {
            GlobalConfig.getInstance().getImageLoader().displayImage(holder.imageView, item.getUri());
        } catch (Exception e) {
            Log.e("MediaGridAdapter", "", e);
        }
        if (GlobalConfig.getInstance().isSingleSelect()) {
            holder.checkView.setVisibility(View.GONE);
        } else {
            holder.checkView.setVisibility(View.VISIBLE);
            holder.checkView.setImageResource(SelectionManager.getInstance().isSelected(item)
                    ? PlaceholderIds.ICON_CHECKED : PlaceholderIds.ICON_UNCHECKED);
        }
        if (item.getType() == MediaItem.MediaType.VIDEO) {
            holder.durationView.setVisibility(View.VISIBLE);
            holder.durationView.setText(TimeUtils.formatDuration(item.getDuration()));
        } else {
            holder.durationView.setVisibility(View.GONE);
        }
        // Click listeners are set again on every bind and read getAdapterPosition at tap time, not
        // the bound position. They stay correct after items move, but can pass -1 when the holder
        // is no longer bound.
        holder.checkView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemSelected(v, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Looks up the image, mark and duration views once when the cell is inflated, so binding does
     * not search the view tree again.
     */
    static class GridViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private ImageView checkView;
        private TextView durationView;

        GridViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.hx_grid_image);
            checkView = itemView.findViewById(R.id.hx_grid_check);
            durationView = itemView.findViewById(R.id.hx_grid_duration);
        }
    }
}
