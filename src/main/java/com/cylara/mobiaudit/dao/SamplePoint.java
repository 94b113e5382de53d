/*
 * Sample-point entry with a location ID, a location label, an instance count and the earliest due
 * date, sorted by location ID. getDateForView carries JavascriptInterface so script in a WebView
 * that has this object attached can call it, and it caches its formatted result.
 */
package com.cylara.mobiaudit.dao;

import android.webkit.JavascriptInterface;

import java.util.Date;

import util.DateFormatter;
import util.RequestUtil;

public class SamplePoint implements Comparable<SamplePoint> {
    String locID;
    String location;

    int instances = 0;
    Date minDueDate;
    private String dateInboxCache;

    /**
     * Plain string order on locID, so "10" sorts before "9".
     */
    @Override
    public int compareTo(SamplePoint another) {
        return getLocID().compareTo(another.getLocID());
    }

    /**
     * The result is cached after the first call, even when it is empty, so a minDueDate set later
     * is not reflected; set the date before the view first asks. A null date yields "".
     */
    @JavascriptInterface
    public String getDateForView() {
        if (dateInboxCache == null) {
            Date date = getMinDueDate();
            if (date != null) {
                dateInboxCache = DateFormatter.formatDate(date);
                // Time is only appended to a non-null, non-empty date. Hours and minutes are read
                // in the default time zone.
                if (dateInboxCache != null && !"".equals(dateInboxCache)) {
                    // Append the time only when it is not midnight
                    if (date.getHours() != 0 || date.getMinutes() != 0) {
                        dateInboxCache += " " + DateFormatter.formatTime(date);
                    }
                }
                if (dateInboxCache == null) {
                    dateInboxCache = "";
                }
            } else {
                dateInboxCache = "";
            }
        }
        return dateInboxCache;
    }

    public int getInstances() {
        return instances;
    }

    public String getLocID() {
        return locID;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Example: locID "17" and a location that unescapes to "17 - Lobby" give "Lobby"; without that
     * exact prefix the unescaped text is returned whole.
     */
    public String getLocationUnescaped() {
        String temp = RequestUtil.unescape(getLocation());
        String removeString = locID + " - ";
        if (temp.startsWith(removeString)) {
            return temp.substring(removeString.length());
        } else {
            return temp;
        }
    }

    public Date getMinDueDate() {
        return minDueDate;
    }

    public void setInstances(int instances) {
        this.instances = instances;
    }

    public void setLocID(String locID) {
        this.locID = locID;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setMinDueDate(Date minDueDate) {
        this.minDueDate = minDueDate;
    }
}
