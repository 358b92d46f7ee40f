/*
 * Abstract MivorioActivity base; concrete subclasses must supply onItemClick for list item clicks.
 */
package com.mivorio.dev677517.app706265;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener
{
}
