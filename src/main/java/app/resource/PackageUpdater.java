/*
 * Installs and verifies downloadable resource packages, and copies bundled assets to storage.
 * downloadAndInstall drives the flow. It moves the installed directory aside as a backup,
 * downloads an archive and extracts it with a password derived from the version string.
 * verifyInstall then checks each listed file's MD5 and that a salted hash of the whole file list
 * equals that same version string. Any failed step deletes the new directory, renames the backup
 * back and reports the outcome to the listener.
 */
package app.resource;

import android.content.Context;
import android.util.Log;

import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.api.FmFundRequest;
import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.util.FileHelper;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.ZipFile;

import org.json.JSONObject;

public class PackageUpdater {
    /**
     * Each line gets a trailing newline, so a one-line asset "a" returns "a\n". Any failure to
     * open or read gives an empty string rather than null.
     */
    public static String readAssetText(Context context, String assetPath) {
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetPath)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return content.toString();
    }
    /**
     * Streams the file in 8 KB chunks and returns its MD5 as 32 lowercase hex digits. A null,
     * missing or non-regular file, or any read error, gives an empty string, which verifyFiles
     * treats as a mismatch.
     */
    private static String fileMd5(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return "";
        }
        FileInputStream inputStream = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            inputStream = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                messageDigest.update(buffer, 0, len);
            }

            byte[] digestBytes = messageDigest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : digestBytes) {
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * Keys are sorted first so the digest does not depend on JSON iteration order. Each key's
     * bytes are fed followed by its value's, with no separator, so {"b":"2","a":"1"} hashes the
     * bytes of "a1b2". A null object gives an empty string.
     */
    private static String hashFileEntries(JSONObject files) {
        if (files == null) return "";
        List<String> keys = new ArrayList<>();
        Iterator<String> iterator = files.keys();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        Collections.sort(keys);
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        for (String key : keys) {
            String value = files.optString(key, "");
            digest.update(key.getBytes(StandardCharsets.UTF_8));
            digest.update(value.getBytes(StandardCharsets.UTF_8));
        }
        return toHex(digest.digest());
    }
    /**
     * Masking with 0xFF maps negative bytes to 0..255, and the padding keeps every byte two digits
     * wide. Byte -1 becomes "ff", and byte 10 becomes "a", padded to "0a".
     */
    private static String toHex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            String h = Integer.toHexString(b & 0xFF);
            if (h.length() == 1) sb.append('0');
            sb.append(h);
        }
        return sb.toString();
    }

    /**
     * The live directory is <standbyPackagePath>/<proxyPackageName>, its backup adds "_temp", and
     * the archive is <proxyPackageName>.zip in standbyPackagePath. The method returns before the
     * download ends, so the outcome arrives only through the listener.
     */
    public static void downloadAndInstall(String url, String version, String standbyPackagePath, String proxyPackageName, FemasBaseApi.InitListener listener) {
        String currentPackageDir = standbyPackagePath + File.separator + proxyPackageName;
        String tempPackageDir = currentPackageDir + "_temp";
        String fileName = proxyPackageName + ".zip";
        File packagePath = new File(standbyPackagePath);
        if (!packagePath.exists()) {
            packagePath.mkdirs();
        }
        File currentVersionDir = new File(currentPackageDir);
        File tempVersionDir = new File(tempPackageDir);
        File downloadTargetFile = new File(standbyPackagePath + File.separator + fileName);
        // Clearing a stale archive and backup first gives the rename a free target. Moving the
        // live directory aside means extraction writes into an empty location instead of mixing
        // old and new files.
        downloadTargetFile.delete();
        FileHelper.deleteAllFiles(tempVersionDir);
        currentVersionDir.renameTo(tempVersionDir);
        FmFundRequest.downloadFile(url, downloadTargetFile, new FmFundCallBack.FmDownloadFileListener() {
            @Override
            public void onProgress(int progress, long downloaded, long total) {
            }

            @Override
            public void onFinished(String url) {
                Log.d("FmWwwManager", "onFinished: ");
                // The version string is both the seed of the archive password and the value the
                // verified contents must hash to.
                String signature = deriveSignature(version);
                boolean extracted = copyAndExtract(standbyPackagePath, fileName,signature);
                if (extracted) {
                    // Succeeds only if extraction recreated currentPackageDir with a
                    // build-signature.json whose entries all match.
                    boolean success = verifyInstall(version,currentPackageDir);
                    if (success) {
                        FileHelper.deleteAllFiles(tempVersionDir);
                        downloadTargetFile.delete();
                        if (listener != null) {
                            listener.callback(true, "更新成功" + "version: " + version);
                        }
                    } else {
                        //校验解压文件包签名失败，移除破坏的版本，改名备份版本到原版本
                        FileHelper.deleteAllFiles(currentVersionDir);
                        tempVersionDir.renameTo(currentVersionDir);
                        downloadTargetFile.delete();
                        if (listener != null) {
                            listener.callback(false, "压缩包不匹配");
                        }
                    }
                } else {
                    //解压备用版本包失败，升级失败，改名备份版本到原版本
                    FileHelper.deleteAllFiles(currentVersionDir);
                    tempVersionDir.renameTo(currentVersionDir);
                    downloadTargetFile.delete();
                    if (listener != null) {
                        listener.callback(false, "压缩包解压失败");
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                //下载失败，移除当前版本目录，改名备份版本到原版本
                FileHelper.deleteAllFiles(currentVersionDir);
                // A failed download gets the same rollback as an extraction or verification
                // failure: the backup is restored and the partial archive is removed.
                tempVersionDir.renameTo(currentVersionDir);
                downloadTargetFile.delete();
                if (listener != null) {
                    listener.callback(false, "压缩包下载失败");
                }
            }
        });
    }

    /**
     * Recursively copies an asset path into dst, keeping its relative layout. An asset whose
     * listing is non-empty is a directory and is created under dst; anything else is copied as a
     * file. Returns false as soon as a directory cannot be made or a copy throws, which can leave
     * earlier copies in place.
     */
    public static boolean copyAssetDir(Context context, String fileName, String dst) {
        try {
            String[] assets = context.getAssets().list(fileName);
            if (assets.length > 0) {
                File dir = new File(dst + File.separator + fileName);
                if (!dir.exists() && !dir.mkdirs()) {
                    return false;
                }
                for (String asset : assets) {
                    // Child paths are joined onto fileName, so each level writes to dst/<full
                    // asset path>.
                    if (!copyAssetDir(context, fileName + File.separator + asset, dst)) {
                        return false;
                    }
                }
            } else if (!new File(dst, fileName).exists()) {
                // A file that the folder already holds stays.
                InputStream inputStream = context.getAssets().open(fileName);
                FileHelper.writeInternalFile(inputStream, new File(dst), fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Each key is a path relative to the package directory, mapped to an expected MD5, and every
     * entry must match. A null object returns false, while an empty object returns true because
     * the loop never runs.
     */
    private static boolean verifyFiles(String path, JSONObject filesObj) {
        if (filesObj == null) return false;
        Iterator<String> iterator = filesObj.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String md5 = filesObj.optString(key, "");
            String filePath;
            // Keys written with backslashes are converted to the platform separator, so
            // "img\a.png" resolves to path/img/a.png.
            if (key.contains("\\")) {
                filePath = path + File.separator + key.replace("\\", File.separator);
            } else {
                filePath = path + File.separator + key;
            }
            File file = new File(filePath);
            String md5File = fileMd5(file);
            // An empty expected value, a missing file (empty digest) or a differing digest fails
            // the whole check. Case is ignored, so uppercase and lowercase hex both match.
            if (FmStringUtil.isNullOrEmpty(md5) || FmStringUtil.isNullOrEmpty(md5File) || !md5.equalsIgnoreCase(md5File)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Reads the whole file with one call into a buffer sized from its length and decodes it as
     * UTF-8. Returns null on any error.
     */
    private static String readFileText(File file) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            inputStream.read(data);
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("FmWwwManager", "读取文件失败: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Appends a fixed suffix to the entry digest and hashes the result. The suffix differs from
     * the one in deriveSignature, so the two derivations never share an input for the same value.
     * A hashing error gives an empty string.
     */
    private static String deriveSaltedSignature(String md5val) {
        String salt = "##1a2b3c";
        try {
            return SaltedHasher.hash(md5val + salt);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The per-file check runs first. Then the sorted-entry digest is salted, hashed and compared
     * with version, ignoring case. A missing signature file fails at once.
     */
    private static boolean verifyInstall(String version, String targetDir) {
        File signatureFile = new File(targetDir + File.separator + "build-signature.json");
        if (!signatureFile.exists()) {
            return false;
        }
        String signatureJson = readFileText(signatureFile);
        JSONObject rootObject = FmGsonUtil.fromJson(signatureJson);
        JSONObject filesObject = rootObject.optJSONObject("files");
        if(!verifyFiles(targetDir,filesObject)) return false;
        String md5Result = hashFileEntries(filesObject);
        String targetVersion = deriveSaltedSignature(md5Result);
        return version.equalsIgnoreCase(targetVersion);
    }

    /**
     * zip4j extracts every entry into targetDir under its stored path. A password is applied only
     * when the archive reports encryption, so an unencrypted archive extracts whatever the
     * password is. Any exception returns false.
     */
    private static boolean copyAndExtract(String targetDir, String fileName,String password) {
        try {
            File destDir = new File(targetDir);
            if (!destDir.exists()) {
                if (!destDir.mkdirs()) {
                    return false;
                }
            }

            File zipFile = new File(destDir, fileName);
            ZipFile zipArchive = new ZipFile(zipFile);
            zipArchive.setCharset(StandardCharsets.UTF_8);

            if (zipArchive.isEncrypted()) {
                if (FmStringUtil.isNullOrEmpty(password)) {
                    Log.e("FmWwwManager", "ZIP 文件已加密，但未提供密码");
                    return false;
                }
                zipArchive.setPassword(password.toCharArray());
            }
            zipArchive.extractAll(targetDir);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Derives the archive password from the version string by appending a fixed suffix and
     * hashing. If hashing throws, the result is empty, and copyAndExtract then refuses an
     * encrypted archive.
     */
    private static String deriveSignature(String md5val) {
        String salt = "1a2b3c";
        try {
            return SaltedHasher.hash(md5val + salt);
        } catch (Exception e) {
            return "";
        }
    }
    /**
     * Streams destDir/fileName into destDir with java.util.zip, creating parent directories and
     * overwriting existing files. It returns false at the first entry that escapes destDir or
     * cannot be written, and entries already extracted stay on disk.
     */
    public static boolean unzip(String destDir, String fileName) {
        File destDirFile = new File(destDir);
        if (!destDirFile.exists()) {
            if (!destDirFile.mkdirs()) {
                return false;
            }
        }
        if (destDirFile.isDirectory()){
            try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(
                    new FileInputStream(destDir + File.separator + fileName)))) {
                ZipEntry zipEntry = null;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    if (zipEntry.isDirectory()) {
                        File dirFile = new File(destDir + File.separator + zipEntry.getName());
                        // Entry names such as "../x" are resolved and refused if they land outside
                        // destDir.
                        if (!isInsideDir(destDirFile, dirFile)) {
                            return false;
                        }
                        if (!dirFile.exists() && !dirFile.mkdirs()) {
                            return false;
                        }
                        continue;
                    }
                    try {
                        byte[] buf = new byte[4096];
                        File saveFile = new File(destDir + File.separator + zipEntry.getName());
                        if (!isInsideDir(destDirFile, saveFile)) {
                            return false;
                        }
                        if (saveFile.getParent() != null) {
                            File parentDir = new File(saveFile.getParent());
                            if (!parentDir.exists()) {
                                if (!parentDir.mkdirs()) {
                                    return false;
                                }
                            }
                        } else {
                            return false;
                        }
                        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(saveFile), 4096)) {
                            int readLen;
                            // ZipInputStream returns -1 at the end of each entry, so this loop
                            // copies exactly one entry.
                            while ((readLen = zipInputStream.read(buf, 0, 4096)) != -1) {
                                bos.write(buf, 0, readLen);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                Log.i("FmWwwManager", "unzip success ");
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Compares canonical paths, so ".." segments are resolved first. The separator-terminated
     * prefix rejects siblings that share a name prefix: with base /data/pkg, /data/pkg/a passes
     * and /data/pkg2 fails. The directory itself also passes.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }
}
