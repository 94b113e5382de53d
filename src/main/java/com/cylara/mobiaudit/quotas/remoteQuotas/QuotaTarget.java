/*
 * Plain public-field holder; origCount is a boxed Long, so it can be null while count is always a
 * number.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

/**
 * The progress of a quota cell at a location.
 */
public class QuotaTarget {
    public long locationId;
    public long cellId;
    public long familyId;
    public int count;
    public Long origCount;
}
