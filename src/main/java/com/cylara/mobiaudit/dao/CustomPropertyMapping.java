/*
 * Pairs a property id with its property name; both are read-only here, as the class has no
 * setters.
 */
package com.cylara.mobiaudit.dao;

public class CustomPropertyMapping {
    private String propertyId;
    private String propertyName;

    public String getPropertyId() { return propertyId; }

    public String getPropertyName() { return propertyName; }
}
