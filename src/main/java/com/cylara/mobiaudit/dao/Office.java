/*
 * Describes one selectable office: its name, language and country codes, flag image name and
 * address.
 */
package com.cylara.mobiaudit.dao;

/**
 * An office the user can pick (assets/offices.json): image names the flag drawable "flag_<image>".
 */
public class Office {
    private String name;
    private String langCode;
    private String countryCode;
    private String image;
    private String url;

    public String getName() { return name; }

    public String getCountryCode() { return countryCode; }

    public String getImage() { return image; }

    public String getUrl() { return url; }

    /**
     * Returns only the name, so any view that renders an Office through toString shows just the
     * office name.
     */
    @Override
    public String toString() { return name; }
}
