/*
 * Plain public-field holder; idx, targetId, target and completes all default to zero.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

/**
 * The target and completes of a location group.
 */
public class LocationGroupTarget {
    public long idx;
    public int targetId;
    public int target;
    public int completes;
}
