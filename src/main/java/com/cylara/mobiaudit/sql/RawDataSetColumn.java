/*
 * Immutable description of one column that maps the server's type name onto one of three SQLite
 * storage types; the fields are set once in the constructor and only read afterwards.
 */
package com.cylara.mobiaudit.sql;

import java.util.Locale;

/**
 * A column of a data-set resource as the server's schema describes it.
 */
public class RawDataSetColumn {
    private int columnId;
    private String name;
    private String datatype;

    public RawDataSetColumn(int columnId, String name, String datatype) {
        this.columnId = columnId;
        this.name = name;
        this.datatype = datatype;
    }

    public int getColumnId() { return columnId; }

    public String getName() { return name; }

    public String getDatatype() { return datatype; }

    /**
     * The SQLite type for the server's data type.
     */
    public String getSqlType() {
        // A null type becomes empty and so falls through to "text"; Locale.US keeps lowercasing
        // independent of the device language.
        String t = datatype == null ? "" : datatype.toLowerCase(Locale.US);
        // Substring tests, in this order, so "BIGINT", "tinyint", "bit" and "boolean" all map to
        // integer before the real-number checks run.
        if (t.contains("int") || t.contains("bit") || t.contains("bool")) {
            return "integer";
        }
        if (t.contains("float") || t.contains("decimal") || t.contains("numeric") || t.contains("money") || t.contains("real")
                || t.contains("double")) {
            return "real";
        }
        // Anything unmatched, for example "varchar" or "datetime", is stored as text.
        return "text";
    }
}
