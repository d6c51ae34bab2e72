package net.mivorio.dev657924.app648290;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: lists the screens that are in the build by their toolbar titles and opens the one tapped.
 */
public class Activity000 extends ActionBarListDashboardActivity {

    private static final String[] SCREENS = {"Audio178981", "Audio178982", "Audio178983", "Audio178985",
            "Audio178987", "Audio178989", "Audio178990", "Audio178991", "Gallery100900"};
    private static final int[] TITLES = {R.string.Audio178981_activity_title, R.string.Audio178982_activity_title,
            R.string.Audio178983_activity_title, R.string.Audio178985_activity_title,
            R.string.Audio178987_activity_title, R.string.Audio178989_activity_title,
            R.string.Audio178990_activity_title, R.string.Audio178991_activity_title,
            R.string.Gallery100900_activity_title};

    private final List<Class<?>> classes = new ArrayList<Class<?>>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < SCREENS.length; i++) {
            try {
                classes.add(Class.forName(getPackageName() + "." + SCREENS[i]));
                titles.add(getString(TITLES[i]));
            } catch (ClassNotFoundException ignored) {
                // a screen that is not in the build is not listed
            }
        }
        ListView list = (ListView) findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ActivityLauncher.launch(this, new Intent(this, classes.get(position)));
    }
}
