/*
 * Callback receiving the grouped MediaAlbum list that ImageListTask produces.
 */
package org.syvarel.hybridx;

import java.util.List;

public interface ImageListCallback {
    void onImagesLoaded(List<MediaAlbum> albums);
}
