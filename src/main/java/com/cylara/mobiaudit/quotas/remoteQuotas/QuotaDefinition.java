/*
 * Plain public-field holder; hlq defaults to false and cells to null until assigned.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import java.util.List;

/**
 * A quota structure of a client, with its cells.
 */
public class QuotaDefinition {
    public long id;
    public long clientId;
    public String type;
    public boolean hlq;
    public List<CellStructure> cells;
}
