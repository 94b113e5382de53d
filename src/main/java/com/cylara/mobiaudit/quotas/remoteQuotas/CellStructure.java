/*
 * Plain public-field holder; definitions stays null until a caller assigns it, so readers must
 * allow for a null list.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import java.util.List;

/**
 * A cell of a quota structure, with the definitions that match it.
 */
public class CellStructure {
    public long cellId;
    public String name;
    public String nameMax;
    public int groupIndex;
    public List<CellDefinition> definitions;
}
