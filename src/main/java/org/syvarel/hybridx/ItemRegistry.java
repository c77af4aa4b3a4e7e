/*
 * Keeps one shared list of MediaItem objects behind a lazily created singleton; setItems replaces
 * that list's contents in place and getItems hands back the same list object.
 */
package org.syvarel.hybridx;

import java.util.ArrayList;
import java.util.List;

public class ItemRegistry {

    /**
     * volatile lets the double-checked lock in getInstance hand a fully built instance to other
     * threads.
     */
    private static volatile ItemRegistry instance = null;
    private List<MediaItem> items = new ArrayList<>();

    private ItemRegistry() {
    }

    public static ItemRegistry getInstance() {
        if (instance == null) {
            synchronized (ItemRegistry.class) {
                if (instance == null) {
                    instance = new ItemRegistry();
                }
            }
        }
        return instance;
    }

    public void setItems(List<MediaItem> items) {
        if (this.items != null) {
            this.items.clear();
            this.items.addAll(items);
        }
    }

    public List<MediaItem> getItems() {
        return items;
    }
}
