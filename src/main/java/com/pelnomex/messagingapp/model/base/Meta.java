/*
 * Common base for records such as SlotMeta, holding identity, owner, parent, status, type and
 * creation time. Only subclasses and this package can change id and type. The record serializes
 * itself back to JSON.
 */
package com.pelnomex.messagingapp.model.base;

import com.pelnomex.messagingapp.app.PelnomexApp;

public class Meta {
    private String id;
    private String name;
    private String createdBy;
    private String parent;
    private int status;
    private long createdOn;
    private String type;

    public String getId() {
        return this.id;
    }

    protected void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getParent() {
        return parent;
    }

    public int getStatus() {
        return status;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public String getType() {
        return type;
    }

    protected void setType(String type) {
        this.type = type;
    }

    public String toJson() {
        // Gson's toJson(Object) uses the runtime class, so a subclass's own fields are written as
        // well.
        return PelnomexApp.gson().toJson(this);
    }

    @Override
    public String toString() {
        // Falls back to an empty string so an unnamed record shows as blank rather than the text
        // null.
        return name != null ? name : "";
    }
}
