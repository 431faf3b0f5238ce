/*
 * Settings for an assessment that extend the shared Meta record: option randomizing, an optional
 * time limit, and optional sections. Instances are filled by deserialization through the
 * no-argument constructor, since no setters exist. The survey flag is derived from the inherited
 * type.
 */
package com.pelnomex.messagingapp.model.assessment;

import com.pelnomex.messagingapp.model.base.Meta;

import java.util.ArrayList;

public class AssmtMeta extends Meta {
    //----------------------------Instance Parameter---------------------------
    private boolean randomizeOptions;
    private boolean timeRestriction;
    private long allowedTime;
    private boolean isSection;
    private ArrayList<AssmtSection> sections;
    //----------------------------Constructor----------------------------------


    public AssmtMeta() {
    }
    //------------------------------Getters------------------------------------

    public boolean isRandomizeOptions() {
        return randomizeOptions;
    }

    public boolean isTimeRestriction() {
        return timeRestriction;
    }

    public long getAllowedTime() {
        return allowedTime;
    }

    public boolean isSection() {
        return isSection;
    }

    public ArrayList<AssmtSection> getSections() {
        return sections;
    }

    /**
     * Compared without case, so a type of "Survey" or "SURVEY" also counts as a survey.
     */
    public boolean isSurvey() {
        return getType().equalsIgnoreCase("survey");
    }

    @Override
    public String toString() {
        // For example, name "Quiz 1" of type "test" with a time limit gives "Quiz 1 - test -
        // Timed".
        return getName() + " - " + getType() + (timeRestriction ? " - Timed" : "");
    }
}
