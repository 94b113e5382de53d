/*
 * Plain holder for the details block of an inbox response, with public fields and no logic. Most
 * values are strings, including flags such as quotasSupport that Inbox keeps as booleans;
 * versionAtSync is an int and onboarding a nested object.
 */
package com.cylara.mobiaudit.dao;

public class InboxDetails {
    public String country;
    public String currentTime;
    public String dateReasonablyPastCriteria;
    public String email;
    public String fName;
    public String lName;
    public String language;
    public String lat;
    public String login;
    public String lon;
    public OnboardingResponse onboarding;
    public String payProcessGenerationVersion;
    public String quotasSupport;
    public String shouldCheckIfAfterStartDate;
    public String shouldDisplayMobileApplicationMessage;
    public String speedKeysVer;
    public String stateRegion;
    public String timeDiff;
    public String timeZone;
    public String verliteral;
    public int versionAtSync;
    public String versionCheckMessage;
    public String versionCheckResult;
}
