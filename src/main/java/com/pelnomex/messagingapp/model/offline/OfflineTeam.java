package com.pelnomex.messagingapp.model.offline;

/**
 * The team an offline resource was downloaded from: only its id and name are kept.
 */
public class OfflineTeam {

    private String id;
    private String name;

    public OfflineTeam() {
    }

    public OfflineTeam(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
