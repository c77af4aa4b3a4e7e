/*
 * Describes a MediaStore image query by overriding MediaQuery's hooks: JPEG, PNG and GIF images
 * from external storage, newest first by DATE_TAKEN. Each cursor row is mapped to a MediaItem of
 * type IMAGE.
 */
package org.syvarel.hybridx;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;

public class ImageQuery extends MediaQuery<MediaItem> {

    public ImageQuery(Context context) {
        super(context);
    }

    @Override
    protected String getSortOrder(){
        return MediaStore.Images.Media.DATE_TAKEN + " desc";
    }

    @Override
    protected String[] getProjection(){
        // parseCursor looks up each of these columns by name, so every column read there must stay
        // in this list, or getColumnIndex yields -1.
        return new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN };
    }

    @Override
    protected Uri getContentUri(){
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected String getSelection(){
        // Three placeholders are filled in order by the three getSelectionArgs values, so adding a
        // MIME type means extending both.
        return MediaStore.Images.Media.MIME_TYPE + "=?" + " or " + MediaStore.Images.Media.MIME_TYPE + "=?" + " or " + MediaStore.Images.Media.MIME_TYPE + "=?";
    }

    @Override
    protected String[] getSelectionArgs(){
        return new String[]{"image/jpeg", "image/png", "image/gif"};
    }

    @Override
    protected MediaItem parseCursor(Cursor cursor){
        long imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
        String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
        Integer bucketId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
        String bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
        long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));

        // 构建内容URI
        Uri contentUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
        }else{
            contentUri = Uri.fromFile(new File(imagePath));
        }

        MediaItem imageItem = new MediaItem();
        imageItem.setType(MediaItem.MediaType.IMAGE);
        imageItem.setId(imageId);
        imageItem.setUri(contentUri);
        imageItem.setMimeType(mimeType);
        imageItem.setBucketId(bucketId);
        imageItem.setBucketName(bucketName);
        imageItem.setDateTaken(dateTaken);

        return imageItem;
    }
}
