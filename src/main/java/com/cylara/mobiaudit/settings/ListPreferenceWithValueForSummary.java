/*
 * Keeps the summary in step with the selection by recomputing it from getEntry() whenever either
 * the value or the entry labels change.
 */
package com.cylara.mobiaudit.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose summary is the label of the chosen value.
 */
public class ListPreferenceWithValueForSummary extends ListPreference {

    public ListPreferenceWithValueForSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        setSummary(getEntry());
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        setSummary(getEntry());
    }
}
