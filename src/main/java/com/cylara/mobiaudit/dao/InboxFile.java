/*
 * Bundles geolocations, grouped in lists under string keys, with an inbox object into one holder
 * that is only written through its setters.
 */
package com.cylara.mobiaudit.dao;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the survey page gets as its inbox: the profile's geolocations and an inbox to read.
 */
public class InboxFile {
    /**
     * Each key maps to a list of fixes; the setter stores the caller's map itself, so later
     * changes to that map show here.
     */
    private HashMap<String, ArrayList<GeoLocation>> geoLocations;
    private Inbox inboxJSONLocal;

    public void setGeoLocations(HashMap<String, ArrayList<GeoLocation>> geoLocations) { this.geoLocations = geoLocations; }

    public void setInboxJSONLocal(Inbox inboxJSONLocal) { this.inboxJSONLocal = inboxJSONLocal; }
}
