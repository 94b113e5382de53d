/*
 * Plain public-field holder with no logic; ids default to zero until set.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

/**
 * A completion target of a client's survey family.
 */
public class CompTargetsDef {
    public int id;
    public long clientId;
    public String name;
    public long familyId;
}
