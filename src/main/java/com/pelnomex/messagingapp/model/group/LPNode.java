/*
 * Forms a tree of learning-path items: each node wraps one LPMeta and holds its child nodes in
 * order. The type and access checks and toString delegate to the meta, so meta must be set before
 * any of them are called.
 */
package com.pelnomex.messagingapp.model.group;

import com.pelnomex.messagingapp.utils.Constants;

import java.util.ArrayList;

public class LPNode {
    private LPMeta meta;
    /**
     * Starts empty so a node with no children can be iterated without a null check.
     */
    private ArrayList<LPNode> subNodes = new ArrayList<>();


    public LPMeta getMeta() {
        return meta;
    }

    public void setMeta(LPMeta meta) {
        this.meta = meta;
    }

    public ArrayList<LPNode> getSubNodes() {
        return subNodes;
    }

    public void setSubNodes(ArrayList<LPNode> subNodes) {
        this.subNodes = subNodes;
    }

    public boolean isFolder() {
        return getMeta().getLpType() == Constants.LP_TYPE.FOLDER;
    }

    public boolean isForm() {
        return getMeta().getLpType() == Constants.LP_TYPE.FORM;
    }

    public boolean onlyForAdmin() {
        return meta.onlyForAdmin();
    }

    public boolean onlyForMember() {
        return meta.onlyForMember();
    }

    @Override
    public String toString() {
        return getMeta().getName();
    }
}
