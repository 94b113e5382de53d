/*
 * Pairs a filter kind with one value, and records whether the user selected it.
 */
package com.cylara.mobiaudit.filter;

/**
 * One value the inbox can be filtered by; SurveyListModel groups the selected ones by filter key.
 */
public class FilterOption {

    public enum Filter {
        /**
         * Each kind carries its own key text, and options are grouped by that text rather than by
         * the enum name.
         */
        CITY("CITY"), LOCATION("LOCATION "), SURVEY("SURVEY");

        public final String key;

        Filter(String key) {
            this.key = key;
        }
    }

    public Filter filter;
    public String value;
    public boolean selected;
}
