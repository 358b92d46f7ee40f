/*
 * Abstract DashboardActivity base; concrete subclasses must implement onItemClick, and the
 * constructor adds no setup.
 */
package com.mivorio.dev677517.app706265;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{

    public ActionBarListDashboardActivity()
    {
    }
}
