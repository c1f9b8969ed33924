/*
 * Serializable bean describing an available app version: its name, code, download address,
 * description and file MD5. Each is a String with a plain getter and setter and no validation.
 */
package cn.lorvezo.dingbox.data.bean;

import java.io.Serializable;

public class UpdateVersion implements Serializable {
    private String versionName;
    /**
     * The version code is held as text, so numeric ordering needs parsing by whatever compares it.
     */
    private String versionCode;
    private String downloadUrl;
    private String description;
    /**
     * Stored exactly as set, since nothing here computes or checks a digest.
     */
    private String fileMd5;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }
}
