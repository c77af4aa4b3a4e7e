package com.talsaza.femas.common.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * An upload request from the page (target URL and files) and the server's answers.
 */
public class UploadBean implements Serializable {
    private String uploadUrl;
    private String url;
    private List<FileItem> fileList;

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getUrl() {
        return url;
    }

    public List<FileItem> getFileList() {
        return fileList;
    }

    public static class FileItem implements Serializable {
        @SerializedName(value = "filePath", alternate = {"path"})
        private String filePath;
        @SerializedName(value = "fileName", alternate = {"name"})
        private String fileName;
        private String fileType;

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public String getPath() {
            return filePath;
        }

        public String getName() {
            return fileName;
        }
    }

    /**
     * Answer to a multi-file upload: one entry (name, url, size) per stored file.
     */
    public static class Response implements Serializable {
        private String errorCode;
        private List<HashMap<String, Object>> data;
    }

    /**
     * Answer to a single-file upload: the stored file's URL.
     */
    public static class SimpleResponse implements Serializable {
        private String errorCode;
        private String data;
    }
}
