/*
 * Describes a downloadable resource kept for offline use. It tracks the name, file, type, parent
 * group, download id and completion flag, plus publish and deadline times and an admin flag. Two
 * getters substitute values: the name falls back to the id, and a null admin flag reads as false.
 * getPicto maps the type string to a drawable.
 */
package com.pelnomex.messagingapp.model.offline;

import android.support.annotation.DrawableRes;
import android.text.TextUtils;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.utils.Constants;

public class OfflineResource {

    /**
     * Empty constructor for reflective mappers; fields start at Java defaults, with
     * isDownloadComplete false and isUserAdmin null.
     */
    public OfflineResource() {
    }

    private String id;
    private String name;
    private String fileName;
    private String type;
    private String parent_group_id;
    private boolean isDownloadComplete = false;
    private long downloadId;
    private long publishOn;
    private long deadline;
    /**
     * Boxed so an absent value can be null; getIsUserAdmin turns null into false.
     */
    private Boolean isUserAdmin;

    /**
     * Leaves isDownloadComplete at false, so a resource built this way starts as not yet
     * downloaded; the boolean argument is autoboxed into isUserAdmin.
     */
    public OfflineResource(String id, String name, String fileName, String type, String parent_group_id, long downloadId, long publishOn, long deadline, boolean isUserAdmin) {
        this.id = id;
        this.name = name;
        this.fileName = fileName;
        this.type = type;
        this.parent_group_id = parent_group_id;
        this.downloadId = downloadId;
        this.publishOn = publishOn;
        this.deadline = deadline;
        this.isUserAdmin = isUserAdmin;
    }

    /**
     * Same as the shorter constructor but also sets the completion flag, and it takes the admin
     * flag already boxed, so that flag may be null.
     */
    public OfflineResource(String id, String name, String fileName, String type, String parent_group_id, boolean isDownloadComplete, long downloadId, long publishOn, long deadline, Boolean isUserAdmin) {
        this.id = id;
        this.name = name;
        this.fileName = fileName;
        this.type = type;
        this.parent_group_id = parent_group_id;
        this.isDownloadComplete = isDownloadComplete;
        this.downloadId = downloadId;
        this.publishOn = publishOn;
        this.deadline = deadline;
        this.isUserAdmin = isUserAdmin;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        // An unset or empty name shows the id instead.
        return !TextUtils.isEmpty(name) ? name : id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParent_group_id() {
        return parent_group_id;
    }

    public void setParent_group_id(String parent_group_id) {
        this.parent_group_id = parent_group_id;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean getIsDownloadComplete() {
        return isDownloadComplete;
    }

    public void setIsDownloadComplete(boolean downloadComplete) {
        isDownloadComplete = downloadComplete;
    }

    @DrawableRes public int getPicto() {
        // Every constant other than pdf and video keeps this image drawable.
        int picToResource = R.drawable.ic_picto_image_white;
        // valueOf needs type to be the exact name of a CHAT_DATA_TYPE constant; a null type throws
        // NullPointerException and any other text throws IllegalArgumentException.
        switch (Constants.CHAT_DATA_TYPE.valueOf(type)) {
            case pdf:
                picToResource = R.drawable.ic_picto_pdf_white;
                break;
            case video:
                picToResource = R.drawable.ic_picto_video_white;
                break;
        }
        return picToResource;
    }

    public long getPublishOn() {
        return publishOn;
    }

    public void setPublishOn(long publishOn) {
        this.publishOn = publishOn;
    }

    public long getDeadline() {
        return deadline;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    public Boolean getIsUserAdmin() {
        // Never returns null: a null flag reads as false.
        return isUserAdmin != null ? isUserAdmin : false;
    }

    public void setIsUserAdmin(Boolean userAdmin) {
        isUserAdmin = userAdmin;
    }

}
