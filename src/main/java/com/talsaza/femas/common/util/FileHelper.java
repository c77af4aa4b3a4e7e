package com.talsaza.femas.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.syvarel.hybridx.FileUtil;

/**
 * File steps of the H5 package install (PackageUpdater).
 */
public class FileHelper {

    public static void deleteAllFiles(File file) {
        FileUtil.deleteDirectory(file);
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Writes the stream to dir/relativeName, making the folders it needs, and closes the stream.
     */
    public static void writeInternalFile(InputStream inputStream, File dir, String relativeName) throws IOException {
        File target = new File(dir, relativeName);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = inputStream; FileOutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }
}
