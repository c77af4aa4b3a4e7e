/*
 * Mutable record for one gallery item, images or videos, filled through setters by a cursor parser
 * such as VideoQuery.parseCursor and read back through matching getters. No field is set by the
 * constructor, so every value stays at its Java default until its setter runs.
 */
package org.syvarel.hybridx;

import android.net.Uri;

public class MediaItem {

    /**
     * Distinguishes the two media kinds; VideoQuery always assigns VIDEO.
     */
    public enum MediaType {
        IMAGE, VIDEO
    }

    private MediaType type;

    private String bucketName;

    private long id;

    private Uri uri;

    private String mimeType;

    /**
     * Boxed Integer, so it can hold null until setBucketId is called; callers unboxing getBucketId
     * must allow for that.
     */
    private Integer bucketId;

    /**
     * Stored as read from the video store's DURATION column and stays 0 unless a setter assigns
     * it.
     */
    private long duration;

    private long dateTaken;

    public long getDateTaken() {
        return dateTaken;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setBucketId(Integer bucketId) {
        this.bucketId = bucketId;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Integer getBucketId() {
        return bucketId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBucketName() {
        return bucketName;
    }

    public long getId() {
        return id;
    }

    public String getMimeType() {
        return mimeType;
    }

    public MediaType getType() {
        return type;
    }

    public Uri getUri() {
        return uri;
    }
}
