package org.syvarel.hybridx;

import java.io.Serializable;

/**
 * Serializable so it can travel as an Intent extra, as "mainV" and "subV" do. The checksum field
 * is serialized with it, so ResultItem must be serializable too.
 */
public class UpdateInfo implements Serializable {
  private String versionName;
  private int targetCode;
  private int buildCode;
  private int updateType;
  private int patchVersion;
  private long fileSize;
  private String downloadUrl;
  private ResultItem checksum;

  public void setVersionName(String versionName) {
    this.versionName = versionName;
  }

  public void setTargetCode(int targetCode) {
    this.targetCode = targetCode;
  }

  public void setBuildCode(int buildCode) {
    this.buildCode = buildCode;
  }

  public void setUpdateType(int updateType) {
    this.updateType = updateType;
  }

  public void setPatchVersion(int patchVersion) {
    this.patchVersion = patchVersion;
  }

  public void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }

  public void setDownloadUrl(String downloadUrl) {
    this.downloadUrl = downloadUrl;
  }

  public void setChecksum(ResultItem checksum) {
    this.checksum = checksum;
  }

  public String getVersionName() {
    return versionName;
  }

  public int getTargetCode() {
    return targetCode;
  }

  public int getBuildCode() {
    return buildCode;
  }

  public int getUpdateType() {
    return updateType;
  }

  public int getPatchVersion() {
    return patchVersion;
  }

  public long getFileSize() {
    return fileSize;
  }

  public String getDownloadUrl() {
    return downloadUrl;
  }

  public ResultItem getChecksum() {
    return checksum;
  }
}
