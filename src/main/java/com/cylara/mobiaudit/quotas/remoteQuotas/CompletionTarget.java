/*
 * Plain public-field holder: one target value and three separate completion counts, all zero until
 * a caller sets them.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

/**
 * The target and the server's completion counts of one location.
 */
public class CompletionTarget {
    public long locationId;
    public int targetId;
    public int target;
    public int countCompletedMe;
    public int countCompletedOveral;
    public int countCompletedByMeProject;
}
