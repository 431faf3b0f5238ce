/*
 * Holds one voice note for offline use: its id, a page number, its URL and a parentResId string.
 * It implements Serializable so instances can be written with Java object serialization.
 */
package com.pelnomex.messagingapp.model.offline;

import java.io.Serializable;

public class OfflineVoiceNote implements Serializable {

    /**
     * A fixed value lets Java serialization accept stored instances across builds, as long as the
     * field layout stays compatible.
     */
    private static final long serialVersionUID = 565656L;
    private String id;
    private int pageNo;
    private String parentResId;
    private String url;

    public OfflineVoiceNote(String id, int pageNo, String url, String parentResId) {
        this.id = id;
        this.pageNo = pageNo;
        this.url = url;
        this.parentResId = parentResId;
    }

    public OfflineVoiceNote() { }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public String getParentResId() {
        return parentResId;
    }

    public void setParentResId(String parentResId) {
        this.parentResId = parentResId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
