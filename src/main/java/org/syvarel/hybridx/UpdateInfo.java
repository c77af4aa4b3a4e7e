/*
 * Plain mutable record of one update's version codes, type, patch version, id, download url and
 * release details. Each field is set and read independently with no checks or derived values;
 * unset numbers stay 0 and unset references stay null.
 */
package org.syvarel.hybridx;

import java.io.Serializable;

/**
 * Serializable so it can travel as an Intent extra, as "mainV" and "subV" do. The release field
 * is serialized with it, so ReleaseInfo must be serializable too.
 */
public class UpdateInfo implements Serializable {
  private String versionName;
  private int subCode;
  private int mainCode;
  private int updateType;
  private int patchVersion;
  private long id;
  private String downloadUrl;
  private ReleaseInfo release;

  public void setVersionName(String versionName) {
    this.versionName = versionName;
  }

  public void setSubCode(int subCode) {
    this.subCode = subCode;
  }

  public void setMainCode(int mainCode) {
    this.mainCode = mainCode;
  }

  public void setUpdateType(int updateType) {
    this.updateType = updateType;
  }

  public void setPatchVersion(int patchVersion) {
    this.patchVersion = patchVersion;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setDownloadUrl(String downloadUrl) {
    this.downloadUrl = downloadUrl;
  }

  public void setRelease(ReleaseInfo release) {
    this.release = release;
  }

  public String getVersionName() {
    return versionName;
  }

  public int getSubCode() {
    return subCode;
  }

  public int getMainCode() {
    return mainCode;
  }

  public int getUpdateType() {
    return updateType;
  }

  public int getPatchVersion() {
    return patchVersion;
  }

  public long getId() {
    return id;
  }

  public String getDownloadUrl() {
    return downloadUrl;
  }

  public ReleaseInfo getRelease() {
    return release;
  }
}
