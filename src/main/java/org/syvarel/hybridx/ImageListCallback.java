package org.syvarel.hybridx;

import java.util.List;

public interface ImageListCallback {
    void onImagesLoaded(List<MediaItem2> albums);
}
