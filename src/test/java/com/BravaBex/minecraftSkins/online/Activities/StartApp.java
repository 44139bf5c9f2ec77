package com.BravaBex.minecraftSkins.online.Activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in Robolectric, its host here (mvn -q test -Dtest=StartApp): launches
 * ActivityMain, prints the maps it lists, taps the first and opens the detail screen that the tap
 * asks for. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The adapter wraps map_titles, so getItem gives each title.
        ListAdapter maps = main.mapList.getAdapter();
        for (int i = 0; i < maps.getCount(); i++)
            System.out.println("Map " + (i + 1) + ": " + maps.getItem(i));

        // The tap goes through openMap, the same path a user's tap takes.
        shadowOf(main.mapList).performItemClick(0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        // Robolectric only records the started Intent, so the detail screen is built from it here.
        // Its previews begin loading on background threads, but nothing here waits for them.
        ActivityMapDetail activity = Robolectric.buildActivity(ActivityMapDetail.class, detail).setup().get();
        System.out.println("Detail of map 1: " + activity.descriptionView.getText());
    }
}
