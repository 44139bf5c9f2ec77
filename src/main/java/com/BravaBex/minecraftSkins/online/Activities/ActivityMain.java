/*
 * Loads six string arrays that belong together only by index, shows map_titles in a ListView and,
 * on a tap, sends the entries at that row from the other five arrays to ActivityMapDetail as
 * Intent extras. Every array needs at least as many entries as map_titles, or openMap throws
 * ArrayIndexOutOfBoundsException for the later rows.
 */
package com.BravaBex.minecraftSkins.online.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.BravaBex.minecraftSkins.R;

/**
 * The launcher: lists the maps of the catalogue in res/values/maps.xml and opens the detail
 * screen of the map that is tapped.
 */
public class ActivityMain extends AppCompatActivity {

    public ListView mapList;
    public String[] mapTitles, mapLinks, mapDescriptions, mapPreviews1, mapPreviews2, mapPreviews3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // All arrays are read before the adapter and listener are set, since the click path
        // indexes them.
        mapTitles = getResources().getStringArray(R.array.map_titles);
        mapLinks = getResources().getStringArray(R.array.map_links);
        mapDescriptions = getResources().getStringArray(R.array.map_descriptions);
        mapPreviews1 = getResources().getStringArray(R.array.map_previews_1);
        mapPreviews2 = getResources().getStringArray(R.array.map_previews_2);
        mapPreviews3 = getResources().getStringArray(R.array.map_previews_3);

        mapList = findViewById(R.id.map_list);
        // simple_list_item_1 shows each title as one text row, and the row position is the index
        // used in all six arrays.
        mapList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mapTitles));
        mapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMap(position);
            }
        });
    }

    /**
     * Example: position 1 sends mapLinks[1], mapDescriptions[1] and the three previews at index 1,
     * under the extra keys that ActivityMapDetail declares.
     */
    public final void openMap(int position) {
        Intent intent = new Intent(this, ActivityMapDetail.class);
        intent.putExtra(ActivityMapDetail.EXTRA_MAP_LINK, mapLinks[position]);
        intent.putExtra(ActivityMapDetail.EXTRA_DESCRIPTION, mapDescriptions[position]);
        intent.putExtra(ActivityMapDetail.EXTRA_PREVIEW_1, mapPreviews1[position]);
        intent.putExtra(ActivityMapDetail.EXTRA_PREVIEW_2, mapPreviews2[position]);
        intent.putExtra(ActivityMapDetail.EXTRA_PREVIEW_3, mapPreviews3[position]);
        startActivity(intent);
    }
}
