/*
 * Holds one album's position, title, Uri and thumbnail items, all set in the constructor. Only the
 * thumbnail list can be replaced later, and getThumbnails returns the stored list itself, so
 * changes made through it show in the album.
 */
package org.syvarel.hybridx;

import android.net.Uri;

import java.util.ArrayList;

public class MediaAlbum {

    private int position;
    private String title;
    private Uri uri;
    private ArrayList<MediaItem> thumbnails;

    public MediaAlbum(int position, String title,Uri uri,ArrayList<MediaItem> thumbnails) {
        this.position = position;
        this.title = title;
        this.uri = uri;
        this.thumbnails =thumbnails;
    }

    public Uri getUri() {
        return uri;
    }

    public void setThumbnails(ArrayList<MediaItem> thumbnails) {
        this.thumbnails = thumbnails;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<MediaItem> getThumbnails() {
        return thumbnails;
    }
}
