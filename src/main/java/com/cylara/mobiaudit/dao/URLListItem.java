/*
 * A named server address whose public fields are filled from JSON.
 */
package com.cylara.mobiaudit.dao;

/**
 * A server address offered to pick from (assets/urls.json).
 */
public class URLListItem {
    public String name;
    public String url;
}
