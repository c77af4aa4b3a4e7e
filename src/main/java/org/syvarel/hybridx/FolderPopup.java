package org.syvarel.hybridx;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Popup list of the media folders, full width and 0.6 of the screen high. It shows the caller's
 * list, so the caller refreshes it through getAdapter().
 */
public class FolderPopup extends PopupWindow {

    private final FolderAdapter adapter;

    public FolderPopup(Context context, List<MediaAlbum> folders) {
        RecyclerView list = (RecyclerView) LayoutInflater.from(context).inflate(R.layout.hybridx_folder_popup, null);
        list.setLayoutManager(new LinearLayoutManager(context));
        adapter = new FolderAdapter(context, folders, 0);
        list.setAdapter(adapter);
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight((int) (TimeUtils.getScreenSize(context)[1] * 0.6f));
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.hx_media_list)));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public FolderAdapter getAdapter() {
        return adapter;
    }
}
