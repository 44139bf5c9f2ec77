package com.BravaBex.minecraftSkins.online.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts ActivityMain under Robolectric with the app's own resources, taps the second row and
 * checks the Intent that it asks to start. The count of 2 and every expected string come from the
 * resource arrays, so changing the catalogue means changing these values.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Test
    public void tapOnSecondMapOpensItsDetailScreen() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // With two entries, row 1 is the last one, so the tap also checks the last index of every
        // array.
        assertEquals(2, main.mapList.getAdapter().getCount());

        // This goes through the OnItemClickListener just as a real tap would;
        // getNextStartedActivity returns the Intent without starting the activity.
        shadowOf(main.mapList).performItemClick(1);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityMapDetail.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://localhost:8000/desert_temple.zip", intent.getStringExtra(ActivityMapDetail.EXTRA_MAP_LINK));
        assertEquals("A sandstone temple in the dunes, with traps and hidden rooms.",
                intent.getStringExtra(ActivityMapDetail.EXTRA_DESCRIPTION));
        assertEquals("http://localhost:8000/desert_temple_1.png", intent.getStringExtra(ActivityMapDetail.EXTRA_PREVIEW_1));
        assertEquals("http://localhost:8000/desert_temple_2.png", intent.getStringExtra(ActivityMapDetail.EXTRA_PREVIEW_2));
        assertEquals("http://localhost:8000/desert_temple_3.png", intent.getStringExtra(ActivityMapDetail.EXTRA_PREVIEW_3));
    }
}
