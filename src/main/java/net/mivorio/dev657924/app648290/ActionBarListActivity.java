/*
 * Declares an abstract activity base that also listens for item clicks in an AdapterView.
 */
package net.mivorio.dev657924.app648290;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener
{
}
