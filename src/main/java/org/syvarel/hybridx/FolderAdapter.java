/*
 * Binds a list of MediaAlbum entries into RecyclerView rows that show a cover thumbnail, a title,
 * an item count and a check mark on the selected index. onCreateViewHolder inflates the row, and
 * the holder caches its four child views once. onBindViewHolder fills those views for each
 * position. When a listener is set, a click moves the selected index to that row, rebinds every
 * row so only that row shows the check, and then passes the view and position to the listener. The
 * selected index is state shared by setSelectedIndex, binding and the click handlers.
 */
package org.syvarel.hybridx;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

    private Context context;
    private List<MediaAlbum> folders;
    private OnFolderClickListener itemClickListener;
    /**
     * Position whose row shows the check mark; a value outside 0..size-1 checks no row.
     */
    private int selectedIndex;

    public FolderAdapter(Context context, List<MediaAlbum> folders, int selectedIndex) {
        this.context = context;
        this.folders = folders;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null parent, the root layout params from the row XML are not applied.
        return new FolderViewHolder(LayoutInflater.from(context).inflate(LayoutRes.folderItem, null));
    }

    public void setSelectedIndex(int index) {
        // Only stores the index; the caller must trigger a rebind before any check mark changes.
        this.selectedIndex = index;
    }

    public void setOnItemClickListener(OnFolderClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, final  int position) {
        MediaAlbum folder = folders.get(position);

        Uri thumbnailUri = folder.getUri();
        String folderName = folder.getTitle();
        // The shown count is the size of the album's thumbnail list, so it includes any items
        // added to that list.
        int imageCount = folder.getThumbnails().size();

        // An empty name clears the title a recycled holder may still show.
        if(!TextUtils.isEmpty(folderName)) {
            holder.titleView.setText(folderName);
        } else {
            holder.titleView.setText("");
        }
        holder.countView.setText(String.format(context.getString(StringRes.itemCount), imageCount));

        // Visibility is set in both branches because a recycled holder may still show an earlier
        // row's check.
        if(selectedIndex == position) {
            holder.checkedView.setVisibility(View.VISIBLE);
        } else {
            holder.checkedView.setVisibility(View.GONE);
        }

        // Loader exceptions are logged so that one failing row does not stop the bind.
        try {
            GlobalConfig.getInstance().getImageLoader().displayImage(holder.thumbnailView, thumbnailUri);
        }
        catch (Exception e) {
            Log.e("ImageFoldersAdapter", "", e);
        }

        if(itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured at bind time. notifyDataSetChanged rebinds every
                    // row, so the check moves to the clicked row before the listener runs.
                    selectedIndex = position;
                    notifyDataSetChanged();

                    itemClickListener.onFolderClick(v, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return folders == null ? 0 : folders.size();
    }

    class FolderViewHolder extends RecyclerView.ViewHolder {

        private ImageView checkedView;
        private ImageView thumbnailView;
        private TextView titleView;
        private TextView countView;

        public FolderViewHolder(View itemView) {
            super(itemView);

            thumbnailView = itemView.findViewById(IdRes.thumbnail);
            titleView = itemView.findViewById(IdRes.title);
            countView = itemView.findViewById(IdRes.count);
            checkedView = itemView.findViewById(IdRes.checked);
        }
    }

    public interface OnFolderClickListener {

        void onFolderClick(View view, int position);
    }
}
