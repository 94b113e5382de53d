/*
 * Swipe-to-refresh layout that keeps the pull gesture available when the android.R.id.list
 * ListView is hidden or has no rows.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class EmptySupportedSwipeRefreshLayout extends SwipeRefreshLayout {

    private ListView listView;

    public EmptySupportedSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    public boolean canChildScrollUp() {

        // The list is looked up once and cached. Scrolling up is reported only when row 0 is off
        // screen or partly above the top, e.g. top -12 at position 0.
        if(listView == null) listView = findViewById(android.R.id.list);
        if(listView.getVisibility() == GONE) return false;
        if(listView != null) {

            //Hack for List Empty - make it possible to swipe to refresh when list is empty
            if(listView.getChildAt(0) == null) return false;

            return listView.getFirstVisiblePosition() != 0 || listView.getChildAt(0).getTop() < 0;
        }else{
            return super.canChildScrollUp();
        }
    }
}
