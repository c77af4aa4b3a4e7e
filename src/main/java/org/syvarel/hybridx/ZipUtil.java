/*
 * Extracts a zip archive found in folderPath into a temp subfolder of that folder, streaming each
 * entry in 4096-byte chunks. Directory entries become folders and file entries become files, and
 * any entry whose canonical path falls outside temp is skipped. It returns true only when the
 * whole archive was read without an exception.
 */
package org.syvarel.hybridx;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * zip 解压
 */
public class ZipUtil {

    private static final String TAG = "e3";


    /**
     * 解压 zip
     *
     * @param folderPath      文件夹路径
     * @param zipFileString   zip文件名
     * @return 解压状态
     */
    public static boolean unzip(String folderPath, String zipFileString) {
        boolean state = false;
        String dir = folderPath + File.separator + "temp";
        File file = new File(dir);

        if (!file.exists()) {
            file.mkdirs();
        }
        // If temp already exists as a plain file, mkdirs does nothing and this check returns false
        // before the archive is opened.
        if (!file.isDirectory()) {
            return false;
        }
        try (FileInputStream fileStream = new FileInputStream(folderPath + File.separator + zipFileString);
             ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileStream))) {

            ZipEntry entry;
            // Entries are processed in archive order; a failure while writing any file returns
            // false at once and leaves earlier extracted files in place, while try-with-resources
            // still closes both streams.
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    File createFolder = new File(dir + File.separator + entry.getName());
                    if (!isInsideDir(createFolder, file)) {
                        continue;
                    }
                    if (!createFolder.exists()) {
                        createFolder.mkdirs();
                    }
                } else {
                    File outFile = null;
                    try {
                        int size;
                        byte[] buffer = new byte[4096];
                        outFile = new File(dir + File.separator + entry.getName());
                        if (!isInsideDir(outFile, file)) {
                            continue;
                        }
                        File folder;
                        if (outFile.getParent() != null) {
                            folder = new File(outFile.getParent());
                        } else {
                            return false;
                        }
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        try (FileOutputStream fileoutputstream = new FileOutputStream(outFile);
                             BufferedOutputStream bufferedOutput = new BufferedOutputStream(fileoutputstream, 4096)) {

                            // read returns -1 at the end of the current entry, not of the archive,
                            // so each loop copies exactly one entry.
                            while ((size = zipInputStream.read(buffer, 0, 4096)) != -1) {
                                bufferedOutput.write(buffer, 0, size);
                            }
                            bufferedOutput.flush();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
            state = true;
            Log.i(TAG, "unzip success ");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    // Rejects entries whose names would resolve outside the extraction directory
    public static boolean isInsideDir(File target, File dir) {
        try {
            // The separator is appended so that a sibling folder such as temp2 cannot pass as
            // inside temp; an entry named ../x, for example, resolves next to temp and is skipped.
            return target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
