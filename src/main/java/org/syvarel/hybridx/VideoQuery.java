/*
 * Reads every video from the device's external media store, newest by date taken first, and turns
 * each row into a MediaItem of type VIDEO. It plugs into MediaQuery by returning the video content
 * URI, a fixed projection and no selection, so the inherited query runs one unfiltered request and
 * calls parseCursor once per row.
 */
package org.syvarel.hybridx;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

public class VideoQuery extends MediaQuery<MediaItem> {

    private Context context;

    public VideoQuery(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected String getSortOrder() {
        // Descending order puts the most recently taken videos first in the returned list.
        return MediaStore.Video.Media.DATE_TAKEN + " desc";
    }

    @Override
    protected String[] getProjection() {
        // parseCursor reads these columns by name, so a column removed here makes its
        // getColumnIndex lookup fail.
        return new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATE_TAKEN
        };
    }

    @Override
    protected Uri getContentUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected String getSelection() {
        // Null selection together with null arguments returns every row under the URI.
        return null;
    }

    @Override
    protected String[] getSelectionArgs() {
        return null;
    }

    @Override
    protected MediaItem parseCursor(Cursor cursor) {
        // Columns are looked up by name; the Images constants carry the same column names as the
        // Video ones in the projection.
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
        // contentType holds the DATA column value, used as the URI only on releases before N.
        String contentType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        // title holds the MIME type column and is passed to setMimeType below.
        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
        // getInt returns a primitive that is boxed here.
        Integer bucketId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
        String bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
        long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
        Uri uri;
        // From N onward the URI is the video content URI plus the row id, so id 42 gives that URI
        // with /42 appended; earlier releases parse the DATA value instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        } else {
            uri = Uri.parse(contentType);
        }
        MediaItem media = new MediaItem();
        media.setType(MediaItem.MediaType.VIDEO);
        media.setId(id);
        media.setUri(uri);
        media.setMimeType(title);
        media.setBucketId(bucketId);
        media.setBucketName(bucket);
        media.setDuration(duration);
        media.setDateTaken(dateTaken);
        return media;
    }
}
