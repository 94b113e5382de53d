/*
 * Plain public-field holder with no logic; every string field stays null and protoId stays zero
 * until a caller sets them.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

/**
 * The texts of a cell definition's question and answer in one language.
 */
public class ObjectsFullText {
    public long protoId;
    public String language;
    public String localization;
    public String qustionName;
    public String answerName;
    public String questionText;
    public String answerText;
}
