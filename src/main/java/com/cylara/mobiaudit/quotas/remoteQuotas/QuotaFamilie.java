/*
 * Plain holder; orderIdx is a boxed Long, so it may be null.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

/**
 * A survey family of a client.
 */
public class QuotaFamilie {
    public long clientId;
    public long id;
    public String name;
    public Long orderIdx;
}
