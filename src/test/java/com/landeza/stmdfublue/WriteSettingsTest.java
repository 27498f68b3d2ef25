/*
 * Checks that the write-flash settings screen saves on Apply and rolls back on Cancel, driving it
 * under Robolectric. openSettings clicks MainActivity's button, takes the intent it started and
 * builds WriteFlashSettingsActivity from it. close clicks Apply or Cancel and hands the result
 * code back to MainActivity. mRequest is shared between the two helpers, so each close must follow
 * an openSettings. The test then checks the CWriteFlashSettings singleton, the Yes/No text in
 * MainActivity's list and the default shared preferences.
 */
package com.landeza.stmdfublue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WriteSettingsTest extends AppTestBase {
    /**
     * Set by openSettings and reused by close, because receiveResult must get the same intent that
     * started the settings screen.
     */
    private Intent mRequest;

    private WriteFlashSettingsActivity openSettings(MainActivity main) {
        main.findViewById(R.id.btWriteFlashSettings).performClick();
        mRequest = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(WriteFlashSettingsActivity.class, mRequest).setup().get();
    }

    private static CheckBox row(Activity settings, int position) {
        // getChildAt counts only the rows that are laid out, so a position is valid only while
        // that row is on screen.
        return ((ListView) settings.findViewById(R.id.lvSettings)).getChildAt(position).findViewById(R.id.cbConfig);
    }

    private void close(MainActivity main, Activity settings, int button) {
        settings.findViewById(button).performClick();
        assertTrue(settings.isFinishing());
        // Only the result code goes back, with null data; idle then runs the posted work, so
        // MainActivity's list shows the new values before the asserts.
        shadowOf(main).receiveResult(mRequest, shadowOf(settings).getResultCode(), null);
        idle();
    }

    private static String shown(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.lvWriteSettings);
        return ((TextView) list.getChildAt(position).findViewById(R.id.tvState)).getText().toString();
    }

    @Test
    public void applySavesAndCancelResets() {
        MainActivity main = startMain();
        assertEquals("No", shown(main, 0));
        WriteFlashSettingsActivity settings = openSettings(main);
        row(settings, 0).performClick();
        close(main, settings, R.id.btApply);
        CWriteFlashSettings values = CWriteFlashSettings.getInstance();
        assertTrue(values.getEraseOnlyNeededPages());
        assertEquals("Yes", shown(main, 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("WFS:EONP", false));

        settings = openSettings(main);
        assertTrue(row(settings, 0).isChecked());
        row(settings, 0).performClick();
        row(settings, 4).performClick();
        assertTrue(values.getGoAfterProgramming());
        close(main, settings, R.id.btCancel);
        assertTrue(values.getEraseOnlyNeededPages());
        assertFalse(values.getGoAfterProgramming());
        assertEquals("Yes", shown(main, 0));
        assertEquals("EONP, UROP", values.getString());
    }
}
