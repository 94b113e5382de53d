/*
 * Plain public-field holder; targetId is a boxed Integer and may be null when unset.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

/**
 * A survey instance counted towards a completion target, in state "C" or "S".
 */
public class QuotaSuspendedInstance {
    public String instanceId;
    public long mystLocationId;
    public String state;
    public Integer targetId;
}
