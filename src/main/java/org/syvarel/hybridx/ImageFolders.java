package org.syvarel.hybridx;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageFolders {

    /**
     * Sorts newest first by date taken. It compares rather than subtracts, so large values cannot
     * overflow the int result.
     */
    private static int compareByDateTaken(MediaItem a, MediaItem b) {
        if(a.getDateTaken() > b.getDateTaken()){
            return -1;
        } else if(a.getDateTaken() < b.getDateTaken()) {
            return 1;
        }
        return 0;
    }

    /**
     * Sorts folders with more items first.
     */
    private static int compareBySize(MediaAlbum a, MediaAlbum b) {
        if(a.getThumbnails().size() > b.getThumbnails().size()){
            return -1;
        } else if(a.getThumbnails().size() < b.getThumbnails().size()) {
            return 1;
        }
        return 0;
    }

    private static boolean holdsUri(List<MediaItem> items, Uri uri) {
        for (MediaItem item : items) {
            if (item.getUri().equals(uri)) {
                return true;
            }
        }
        return false;
    }

    public static List<MediaAlbum> groupImages(Context context, ArrayList<MediaItem> allImages) {
        return groupImagesWithVideos(context, allImages, null);
    }

    public static List<MediaAlbum> groupImagesWithVideos(Context context, ArrayList<MediaItem> allImages,
                                                         ArrayList<MediaItem> videos) {
        // Key -1 is the combined folder, -2 the videos folder and any other key a bucket id.
        // HashMap order is undefined until the final sort.
        Map<Integer, MediaAlbum> images = new HashMap<>();

        ArrayList<MediaItem> mixedImages = new ArrayList<>();
        if(allImages != null) {
            mixedImages.addAll(allImages);
        }
        if(videos != null) {
            mixedImages.addAll(videos);
        }
        // Sorting newest first makes the cover of the combined folder the most recent image.
        Collections.sort(mixedImages, (a,b)->compareByDateTaken(a,b));
        if(!mixedImages.isEmpty()) {
            MediaItem leadImage = mixedImages.get(0);
            MediaAlbum allImagesFolder = new MediaAlbum(-1, context.getString(StringRes.allImages), leadImage.getUri(), mixedImages);
            images.put(-1, allImagesFolder);
        }

        if(videos != null && !videos.isEmpty()) {
            // The videos folder's cover is the first video in its given order, not the
            // newest.
            MediaItem leadImage = videos.get(0);
            MediaAlbum videosFolder = new MediaAlbum(-2, context.getString(StringRes.allVideos), leadImage.getUri(), videos);
            images.put(-2, videosFolder);
        }

        if (allImages != null && !allImages.isEmpty()) {
            // copy the scanned data onto the matching selected items
            for (MediaItem item : allImages) {
                // Selected items are updated in place wherever their URI matches a scanned item.
                if(SelectedImages.getInstance().getImages() != null &&SelectedImages.getInstance().getImages().size() > 0) {
                    for(MediaItem m : SelectedImages.getInstance().getImages()) {
                        if(m.getUri().equals(item.getUri())) {
                            m.setDateTaken(item.getDateTaken());
                            m.setDuration(item.getDuration());
                            m.setUri(item.getUri());
                            m.setId(item.getId());
                            m.setMimeType(item.getMimeType());
                        }
                    }
                }
            }

            for (MediaItem item : allImages) {
                int bucketId = item.getBucketId();
                MediaAlbum folder = images.get(bucketId);
                if (folder == null) {
                    ArrayList<MediaItem> thumbnails = new ArrayList<MediaItem>();
                    // The first item seen in a bucket becomes that folder's cover.
                    folder = new MediaAlbum(bucketId, item.getBucketName(), item.getUri(), thumbnails);
                }
                ArrayList<MediaItem> thumbnails = folder.getThumbnails();
                thumbnails.add(item);
                folder.setThumbnails(thumbnails);
                // A bucket id of -1 or -2 would add to the combined or videos folder instead of a
                // new one.
                images.put(bucketId, folder);
            }
        }

        List<MediaAlbum> result = new ArrayList<MediaAlbum>();
        for (Integer key : images.keySet()) {
            MediaAlbum album = images.get(key);
            result.add(album);
        }

        for (MediaAlbum album : result) {
            if(SelectedImages.getInstance().getImages() != null && SelectedImages.getInstance().getImages().size() > 0) {
                for(MediaItem i : SelectedImages.getInstance().getImages()) {
                    // Selected items go to the front of the folder whose position equals their
                    // bucket id, unless their bucket is named "Crop" or the scan already put the
                    // same Uri in that folder. Both bucket id and bucket name must be non-null.
                    if(i.getBucketId().equals(album.getPosition()) && !i.getBucketName().equals("Crop")
                            && !holdsUri(album.getThumbnails(), i.getUri())) {
                        album.getThumbnails().add(0, i);
                    }
                }
            }
        }

        // Counts include the selected items added above. The sort is stable, so ties keep map
        // order.
        Collections.sort(result, (a,b)->compareBySize(a,b));
        return result;
    }

    public static List<MediaAlbum> groupVideos(Context context, ArrayList<MediaItem> videos) {
        return groupImagesWithVideos(context, null, videos);
    }
}
