/*
 * Plain holder; targetMin is a primitive int defaulting to zero, while targetMax is boxed and may
 * be null.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

/**
 * The minimum and maximum of a quota cell at a location.
 */
public class QuotaTargetDefnition {
    public long locationId;
    public long cellId;
    public long familyId;
    public int targetMin;
    public Integer targetMax;
}
