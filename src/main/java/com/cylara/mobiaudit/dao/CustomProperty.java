/*
 * A survey's custom property, read in with its id, name and value; only the value can be changed
 * afterwards.
 */
package com.cylara.mobiaudit.dao;

public class CustomProperty {
    private String id;
    private String name;
    private String value;

    public String getId() { return id; }

    public String getName() { return name; }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }
}
