/*
 * Starts the main screen and checks its first state: no file chosen, one write-settings row for
 * each CWriteFlashSettings entry with at least one row, and an options menu of 11 items that
 * includes erase.
 */
package com.landeza.stmdfublue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class MainScreenTest extends AppTestBase {
    @Test
    public void launcherOpensMainScreen() {
        MainActivity activity = startMain();
        assertEquals(activity.getString(R.string.txt_no_file_selected),
                ((TextView) activity.findViewById(R.id.tvFilePath)).getText().toString());
        ListView settings = activity.findViewById(R.id.lvWriteSettings);
        assertEquals(CWriteFlashSettings.getInstance().getList().size(), settings.getAdapter().getCount());
        assertTrue(settings.getAdapter().getCount() > 0);
        // onCreateOptionsMenu is called directly on a RoboMenu and must return true.
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(11, menu.size());
        assertNotNull(menu.findItem(R.id.menu_action_erase));
    }
}
