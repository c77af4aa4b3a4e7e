/*
 * Template for reading rows from a content provider into a typed list. Subclasses supply the URI,
 * projection, selection, its arguments, the sort order, and the per-row conversion; query combines
 * them into one ContentResolver call and turns each cursor row into one element.
 */
package org.syvarel.hybridx;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public abstract class MediaQuery<T> {

    private Context context;

    public MediaQuery(Context context) {
        this.context = context;
    }

    protected abstract T parseCursor(Cursor cursor);

    protected abstract String getSortOrder();

    protected abstract String[] getProjection();

    protected abstract Uri getContentUri();

    protected abstract String getSelection();

    protected abstract String[] getSelectionArgs();


    public ArrayList<T> query() {
        ArrayList<T> mediaList = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        // The projection, selection and sort come from the subclass, so list order is whatever
        // getSortOrder requests.
        Cursor cursor = contentResolver.query(
                getContentUri(), // Uri
                getProjection(), // 查询的列
                getSelection(),  // 查询条件
                getSelectionArgs(), // 查询条件参数
                getSortOrder() // 返回内容排放顺序
        );
        // A null cursor from the resolver yields an empty list rather than an error.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Exactly one element per row, added in cursor order.
                T object = parseCursor(cursor);
                mediaList.add(object);
            }
            cursor.close();
        }
        return mediaList;
    }
}
