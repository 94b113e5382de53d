/*
 * Holds one custom property of a survey instance for the inbox API; it is filled once through the
 * constructor and has no accessors.
 */
package com.cylara.mobiaudit.dao;

/**
 * A survey's custom property as the inbox API lists it to the survey page.
 */
public class InboxAPICustomProperty {
    private int propertyID;
    private String value;
    private String surveyInstanceID;
    private String name;

    /**
     * The property id is an int here, unlike the string ids of the other property classes.
     */
    public InboxAPICustomProperty(int propertyID, String value, String surveyInstanceID, String name) {
        this.propertyID = propertyID;
        this.value = value;
        this.surveyInstanceID = surveyInstanceID;
        this.name = name;
    }
}
