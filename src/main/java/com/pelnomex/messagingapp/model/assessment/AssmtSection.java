/*
 * One section of an assessment: its id, its name and how many questions it holds, filled by
 * deserialization.
 */
package com.pelnomex.messagingapp.model.assessment;

public class AssmtSection {
    private int id;
    private String name;
    private int noOfQuestion;

    public AssmtSection() {
    }

    public int getId() {
        return id;
    }

    public int getNoOfQuestion() {
        return noOfQuestion;
    }

    public String getName() {
        return name;
    }
}
