/*
 * Process-wide holder of selected MediaItems. getInstance creates one instance by double-checked
 * locking on a volatile field. getImages returns the same lazily created live list to every
 * caller, and clearImages empties that list in place.
 */
package org.syvarel.hybridx;

import java.util.ArrayList;

public class SelectedImages {

    private static volatile SelectedImages instance;
    private ArrayList<MediaItem> images;

    //私有构造方法
    private SelectedImages(){}

    public static SelectedImages getInstance()
    {
        if (instance == null){
            synchronized(SelectedImages.class){
                if (instance == null){
                    instance = new SelectedImages();
                }
            }
        }

        return instance;
    }

    public ArrayList<MediaItem> getImages() {
        if (images == null){
            images = new ArrayList<>();
        }

        return images;
    }

    public void clearImages(){
        if (images != null){
            images.clear();
        }
    }
}
