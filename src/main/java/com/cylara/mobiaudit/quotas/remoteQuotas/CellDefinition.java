/*
 * Plain holder with public fields and no logic; unset strings stay null and numbers stay zero.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

/**
 * A question and answer that put a respondent into a quota cell.
 */
public class CellDefinition {
    public String questionName;
    public String answerName;
    public int orderIndex;
    public long familyId;
    public int horizontalIndex;
}
