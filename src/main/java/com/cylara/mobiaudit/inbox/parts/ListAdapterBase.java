package com.cylara.mobiaudit.inbox.parts;

import android.widget.BaseAdapter;

/**
 * Base of the inbox level adapters (projects, sample points, scripts and surveys) that a
 * BaseInboxFragment lists.
 *
 * @see BaseInboxFragment
 */
public abstract class ListAdapterBase extends BaseAdapter {

}
