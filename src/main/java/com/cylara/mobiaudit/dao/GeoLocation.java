/*
 * Holds one recorded location fix as text and turns it into a delimited record for posting.
 */
package com.cylara.mobiaudit.dao;

/**
 * A location fix the survey page recorded; posted as "time;type;lat;lon;accuracy|" records.
 */
public class GeoLocation {
    private String time;
    private String type;
    private String lat;
    private String lon;
    private String accuracy;

    /**
     * Joins the fields in a fixed order and ends with a bar, so records can be concatenated; a
     * null field becomes the text "null".
     */
    public String getGeoString() {
        return time + ";" + type + ";" + lat + ";" + lon + ";" + accuracy + "|";
    }
}
