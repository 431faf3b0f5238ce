/*
 * Holds one app release record: a version name and numeric code, plus who last updated it and
 * when, under a Long key that starts at 1. AppConfig reads the package-private fields directly.
 */
package com.pelnomex.messagingapp.model.config;

public class AndroidVersion {

  String versionName="";
  long updatedOn;
  int versionCode;
  String updatedBy="";
  /**
   * The key stays 1 unless the Long-key constructor or setKey replaces it.
   */
  private Long key = 1L;
  public AndroidVersion() {
  }

  public AndroidVersion(int key,String updatedBy, String versionName, long updatedOn, int versionCode) {
    this.updatedBy = updatedBy;
    this.versionName = versionName;
    this.updatedOn = updatedOn;
    this.versionCode = versionCode;
  }

  /**
   * Sets all five fields, including the key.
   */
  public AndroidVersion(Long key,String updatedBy, String versionName, long updatedOn, int versionCode) {
    this.key = key;
    this.updatedBy = updatedBy;
    this.versionName = versionName;
    this.updatedOn = updatedOn;
    this.versionCode = versionCode;
  }

  public String getUpdatedBy() {
    return updatedBy;
  }

  public void setUpdatedBy(String updatedBy) {
    this.updatedBy = updatedBy;
  }

  public String getVersionName() {
    return versionName;
  }

  public void setVersionName(String versionName) {
    this.versionName = versionName;
  }

  public long getUpdatedOn() {
    return updatedOn;
  }

  public void setUpdatedOn(long updatedOn) {
    this.updatedOn = updatedOn;
  }

  public int getVersionCode() {
    return versionCode;
  }

  public void setVersionCode(int versionCode) {
    this.versionCode = versionCode;
  }

  public Long getKey() {
    return key;
  }

  public void setKey(Long key) {
    this.key = key;
  }
}
