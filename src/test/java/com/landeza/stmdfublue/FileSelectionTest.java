/*
 * Exercises how MainActivity chooses the firmware file. The file comes either from the system
 * document picker (ACTION_OPEN_DOCUMENT) or, with CGeneral.isSafUse cleared, from the app's own
 * file dialog. The tests then check the format shown for the chosen name, the download file name
 * set in DownloadSettingsActivity and the raw-binary start address typed on
 * InputHexValueActivity's hex pad. The helpers find views inside dialogs, click list entries by
 * label, feed keys straight to the pad's listener and pass a finished activity's result back to
 * its caller.
 */
package com.landeza.stmdfublue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class FileSelectionTest extends AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null. Only
     * ViewGroup children are descended.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Clicks the first entry equal to name, then idles the main looper so that posted updates run.
     * A name that is not listed fails the test.
     */
    private static void tap(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        fail(name + " not listed");
    }

    /**
     * Passes the finished activity's result code and data to the caller as the answer to the
     * request's intent.
     */
    private static void deliver(Activity from, ShadowActivity.IntentForResult request, Activity to) {
        shadowOf(from).receiveResult(request.intent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    /**
     * Sends the codes straight to the pad's action listener, obtained by a reflective call to
     * getOnKeyboardActionListener, so no touch geometry is involved. The key-codes argument is
     * null.
     */
    private static void keys(Activity activity, int... codes) {
        KeyboardView pad = activity.findViewById(R.id.keyboardview);
        KeyboardView.OnKeyboardActionListener listener =
                ReflectionHelpers.callInstanceMethod(pad, "getOnKeyboardActionListener");
        for (int code : codes)
            listener.onKey(code, null);
    }

    /**
     * Asserts that the select button opens ACTION_OPEN_DOCUMENT, then answers it with RESULT_OK
     * and the Uri as data.
     */
    private void pickThroughSaf(MainActivity activity, Uri uri) {
        activity.findViewById(R.id.btSelectFile).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void safPickShowsPathAndFormatByDisplayName() {
        Uri uri = Uri.parse("content://docs/document/1234");
        // The resolver returns this cursor for the Uri: DISPLAY_NAME is column 0 with the value
        // x.s19, and every other column is -1. The Uri has no extension, so the SRec format must
        // come from the display name.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String name) { return OpenableColumns.DISPLAY_NAME.equals(name) ? 0 : -1; }
            @Override public String getString(int column) { return "x.s19"; }
            @Override public void close() { }
        });
        MainActivity activity = startMain();
        pickThroughSaf(activity, uri);
        // The shown path joins the Uri path and the display name with a colon. SRec needs no start
        // address, so that group is hidden.
        assertEquals("/document/1234:x.s19", text(activity, R.id.tvFilePath));
        assertEquals("Motorola SRec", text(activity, R.id.tvFileFormat));
        assertEquals(View.GONE, activity.findViewById(R.id.gbStartAddress).getVisibility());
    }

    @Test
    public void openFileDialogPicksSrecFileAndNamesDownloadFile() throws Exception {
        File sub = tmp.newFolder("sub");
        File srec = new File(sub, "fw.s19");
        assertTrue(srec.createNewFile() && new File(sub, "other.hex").createNewFile());
        // The stored file Uri lies in the temporary root, and the dialog's first listing is
        // expected to include "sub" from that root.
        Uri current = Uri.fromFile(new File(tmp.getRoot(), "current.hex"));
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(MainActivity.APP_PREFERENCE_FILE_URI, current.toString()).commit();
        MainActivity activity = startMain();
        // Cleared after startMain, so the select button opens the built-in dialog instead of the
        // document picker.
        CGeneral.isSafUse = false;

        activity.findViewById(R.id.btSelectFile).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        tap(list, "sub");
        // After entering sub, the list holds 2 entries. The spinner's second entry is then chosen
        // before fw.s19 is tapped.
        assertEquals(2, list.getCount());
        find(dialog.getWindow().getDecorView(), Spinner.class).setSelection(1);
        idle();
        tap(list, "fw.s19");
        // Tapping the file closes the dialog and sets its full path and format on MainActivity.
        assertFalse(dialog.isShowing());
        assertEquals(srec.getPath(), text(activity, R.id.tvFilePath));
        assertEquals("Motorola SRec", text(activity, R.id.tvFileFormat));

        selectMenu(activity, R.id.menu_action_download);
        DownloadSettingsActivity settings = startedActivity(activity, DownloadSettingsActivity.class);
        ((EditText) settings.findViewById(R.id.edFilePath)).setText(new File(sub, "old.hex").getPath());
        settings.findViewById(R.id.btSelectFile).performClick();
        AlertDialog saveDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(saveDialog.getWindow().getDecorView(), EditText.class).setText("dump");
        saveDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(new File(sub, "dump.hex").getPath(), text(settings, R.id.edFilePath));
        settings.findViewById(R.id.btApply).performClick();
        assertEquals(new File(sub, "dump.hex").getPath(), CDownloadSettings.getInstance().getFilePath());
    }

    @Test
    public void binaryStartAddressIsTypedOnHexPad() throws Exception {
        MainActivity activity = startMain();
        // A .bin file is raw binary and needs a load address, which starts at 0x08000000.
        pickThroughSaf(activity, Uri.fromFile(tmp.newFile("fw.bin")));
        assertEquals("Raw binary", text(activity, R.id.tvFileFormat));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gbStartAddress).getVisibility());
        assertEquals("0x08000000", text(activity, R.id.tvBinLoadAddress));

        activity.findViewById(R.id.gbStartAddress).performClick();
        // Peeking leaves the request queued, so startedActivity can still take it. The same
        // request is reused later, because deliver only needs its intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        InputHexValueActivity input = startedActivity(activity, InputHexValueActivity.class);
        input.findViewById(R.id.edValue).requestFocus();
        assertEquals(View.VISIBLE, input.findViewById(R.id.keyboardview).getVisibility());
        // This sequence leaves no valid hex value, so OK shows a toast and the activity does not
        // finish.
        keys(input, 55003, -5, -5, -5, -5, -5, -5, -5, -5);
        input.findViewById(R.id.btOk).performClick();
        assertFalse(input.isFinishing());
        assertEquals("Incorrect hex value", ShadowToast.getTextOfLatestToast());

        // -5 is Keyboard.KEYCODE_DELETE, which removes the E so that D takes its place.
        keys(input, '0', '8', '0', '0', 'A', 'B', 'C', 'E', -5, 'D');
        assertEquals("0800ABCD", text(input, R.id.edValue));
        input.findViewById(R.id.btOk).performClick();
        assertTrue(input.isFinishing());
        deliver(activity, request, input);
        assertEquals("0x0800ABCD", text(activity, R.id.tvBinLoadAddress));

        activity.findViewById(R.id.gbStartAddress).performClick();
        input = startedActivity(activity, InputHexValueActivity.class);
        input.findViewById(R.id.edValue).requestFocus();
        // 00800ABC is returned, but MainActivity refuses it with a dialog quoting the value and
        // keeps 0x0800ABCD.
        keys(input, 55002, '0', 55003, -5);
        assertEquals("00800ABC", text(input, R.id.edValue));
        input.findViewById(R.id.btOk).performClick();
        deliver(activity, request, input);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("0x00800ABC"));
        assertEquals("0x0800ABCD", text(activity, R.id.tvBinLoadAddress));
    }
}
