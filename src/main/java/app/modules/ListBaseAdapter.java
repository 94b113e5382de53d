package app.modules;

import android.widget.BaseAdapter;

/**
 * Base of the inbox list adapters.
 */
public abstract class ListBaseAdapter extends BaseAdapter {
}
