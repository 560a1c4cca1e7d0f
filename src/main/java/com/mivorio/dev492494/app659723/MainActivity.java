/*
 * Builds the launcher list from two parallel string arrays, titles for display and class names to
 * launch, and starts the tapped screen by its class name.
 */
package com.mivorio.dev492494.app659723;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the app's screens by title and opens the one tapped. */
public class MainActivity extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.main);
        final String[] classNames = getResources().getStringArray(R.array.launcher_classes);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes both arrays, so launcher_titles and launcher_classes must list
                // the screens in the same order. A shorter class array throws when its missing
                // entry is tapped.
                startActivity(new Intent().setClassName(MainActivity.this, classNames[position]));
            }
        });
    }
}
