/*
 * Static file helpers: counting a stream's bytes, deleting by uri or path, emptying a directory
 * tree, copying a folder tree and resolving a uri to a file path. Most failures come back as false
 * or null, with exceptions caught and logged. countBytes throws IOException, and deleteUri catches
 * nothing.
 */
package org.syvarel.hybridx;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /** The length of what the stream holds, read to its end: available() is only an estimate. */
    public static long countBytes(InputStream inputStream) throws IOException {
        long length = 0;
        byte[] buffer = new byte[8192];
        // The stream is left at its end, so the caller has to reopen it to read the content
        // itself.
        for (int read; (read = inputStream.read(buffer)) != -1; ) {
            length += read;
        }
        return length;
    }

    /**
     * Content uris go to the ContentResolver; any other scheme is taken as a plain file path and
     * deleted only if it is an existing regular file. Null arguments do nothing, and the result of
     * either delete is ignored.
     */
    public static void deleteUri(Context context, Uri uri){
        if (context != null && uri != null){
            if ("content".equals(uri.getScheme())){
                context.getContentResolver().delete(uri, null, null);
            }else{
                if (uri.getPath() != null){
                    File file = new File(uri.getPath());
                    if (file.exists() && file.isFile()){
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * method public: deleteDirectory help to delete files and folder
     *
     * @param files :files directory
     */
    public static boolean deleteDirectory(File files) {
        /*--Recursion--*/
        if (files != null && files.isDirectory()) {
            // listFiles returns null when the folder cannot be listed; the NullPointerException
            // that follows is caught here and gives false.
            try {
                for (File file : files.listFiles()) {
                    if (file.isDirectory()) {
                        // Subfolders are emptied first so that their own delete below can succeed;
                        // the top folder itself is never deleted.
                        deleteDirectory(file);
                    }
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            Log.w("FileHelper","files already delete ");
            // True once the loop completes, whether or not each delete succeeded.
            return true;
        }else{
            return false;
        }
    }

    public static boolean deleteFile(String path){
        if (TextUtils.isEmpty(path)){
            return false;
        }
        boolean successful = false;

        try {
            File file = new File(path);

            // A directory or a missing path gives false; only a regular file that is actually
            // deleted gives true.
            if (file.isFile() && file.exists() && file.delete()){
                Log.w("FileHelper","deleteFile success ");
                successful = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return successful;
    }

    public static boolean copyFolder(String oldPath, String newPath) {
        boolean successful = false;
        try {
            File newFile = new File(newPath);
            // newPath is created first, so it can remain, empty, when the source turns out to be
            // missing.
            if (!newFile.exists() && !newFile.mkdirs()) {// 如果文件夹不存在，创建新的文件夹
                Log.e("--Method--", "copyFolder: cannot create directory."); //$NON-NLS-1$
                return successful;
            }
            File oldFile = new File(oldPath);
            if (!oldFile.exists() || !oldFile.isDirectory())
                return successful;
            // A null listing of an unreadable folder throws in the loop below and is caught,
            // giving false.
            String[] file = oldFile.list();
            for (String loop : file) {
                File childFile;
                // Avoids a doubled separator when oldPath already ends with one.
                if (oldPath.endsWith(File.separator))
                    childFile = new File(oldPath + loop);
                else
                    childFile = new File(oldPath + File.separator + loop);
                if (!childFile.isDirectory()) {// 如果是子文件
                    if (!childFile.exists()) {
                        Log.e("--Method--", "copyFolder:  oldFile not exist."); //$NON-NLS-1$
                        return successful;
                    }else if (!childFile.isFile()) {
                        Log.e("--Method--", "copyFolder:  oldFile not file."); //$NON-NLS-1$
                        return successful;
                    }else if (!childFile.canRead()) {
                        Log.e("--Method--", "copyFolder:  oldFile cannot read."); //$NON-NLS-1$
                        return successful;
                    }
                    // Both streams close even on failure, and an existing target file is
                    // overwritten.
                    try (FileInputStream fileInputStream = new FileInputStream(childFile);
                         FileOutputStream fileOutputStream = new FileOutputStream(newPath + File.separator + childFile.getName())) {
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = fileInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, length);
                        }
                        fileOutputStream.flush();
                    }
                } else {// 如果是文件夹
                    // A child folder named www is merged into newPath itself rather than a www
                    // subfolder, e.g. old/www/index.html is copied to new/index.html.
                    if (childFile.getName().equals("www")) {
                        if (!copyFolder(oldPath + File.separator + "www", newPath))
                            return successful;
                    } else {
                        if (!copyFolder(oldPath + File.separator + loop, newPath + File.separator + loop))
                            return successful;
                    }
                }
            }
            // Reached only when every child was copied; any failed child has already returned
            // false above.
            successful = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return successful;
    }

    /**
     * method public: getPathFromUri resolves the file path behind a uri
     *
     * @param contentUri :content or file uri
     */
    public static String getPathFromUri(Context context, Uri contentUri){
        // For content uris, the MediaStore DATA column is queried and the first row's value
        // returned; no row gives null. A provider without that column throws, which is logged and
        // also gives null. For other schemes the uri's path is returned.
        String filePath = null;
        if (context != null && contentUri != null){
            if ("content".equals(contentUri.getScheme())){
                String[] projection = { MediaStore.Images.Media.DATA };
                Cursor cursor = null;

                try {
                    cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
                    if (cursor != null) {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                        if (cursor.moveToFirst()) {
                            filePath = cursor.getString(column_index);
                        }

                        if (!cursor.isClosed()){
                            cursor.close();
                        }
                    }

                }catch (Exception e){
                    Log.e("FileHelper","",e);
                    if (cursor != null){
                        if (!cursor.isClosed()){
                            cursor.close();
                        }
                    }
                }finally {
                    if (cursor != null){
                        if (!cursor.isClosed()){
                            cursor.close();
                        }
                    }
                }
            }else{
                filePath = contentUri.getPath();
            }
        }

        return filePath;
    }


}
