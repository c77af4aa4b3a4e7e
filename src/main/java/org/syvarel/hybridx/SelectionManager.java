/*
 * Process-wide singleton that holds the media items picked so far, keyed by item id, and caps how
 * many can be added.
 */
package org.syvarel.hybridx;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectionManager {
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile SelectionManager instance;

    private int maxCount = 1;
    private Map<Long, MediaItem> selected = new HashMap<>();

    private SelectionManager() { }

    public static SelectionManager getInstance() {
        if (instance == null) {
            synchronized (SelectionManager.class) {
                if (instance == null) {
                    instance = new SelectionManager();
                }
            }
        }
        return instance;
    }


    public void setMaxCount(int maxCount){
        // Lowering the cap does not trim items that are already selected.
        this.maxCount = maxCount;
    }
    public boolean isSelected(MediaItem itm) {
        return selected.containsKey(itm.getId());
    }

    public int getMaxCount() {
        return maxCount;
    }

    /**
     * Returns true when the selection changed. Removal is always allowed, but adding needs room:
     * with maxCount 1 and one item already chosen, toggling a different item returns false.
     */
    public boolean toggle(MediaItem itm) {
        if(selected.containsKey(itm.getId())) {
            selected.remove(itm.getId());
            return true;
        }
        if(selected.size() < maxCount){
            selected.put(itm.getId(), itm);
            return true;
        }
        return false;
    }

    public Collection<MediaItem> getSelected() {
        // Returns a live view of the map, so later toggles and clear change what the caller sees.
        return selected.values();
    }

    public int getCount(){
        return selected.size();
    }

    public Collection<Uri> getSelectedUris(){
        List<Uri> uris = new ArrayList<>();
        for(MediaItem itm : selected.values()){
            uris.add(itm.getUri());
        }
        return uris;
    }

    public void clear(){
        selected.clear();
    }
}
