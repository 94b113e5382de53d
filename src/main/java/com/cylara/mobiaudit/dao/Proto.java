/*
 * Read-only description of a survey form: the id that selects which XML to download, its version
 * and its generation version.
 */
package com.cylara.mobiaudit.dao;

/**
 * A survey form of the inbox; its XML is downloaded by protoSurveyID.
 */
public class Proto {
    private String protoSurveyID;
    private String protoSurveyVersion;
    private String generationVersion;

    public String getProtoSurveyID() { return protoSurveyID; }

    public String getProtoSurveyVersion() { return protoSurveyVersion; }

    public String getGenerationVersion() { return generationVersion; }
}
