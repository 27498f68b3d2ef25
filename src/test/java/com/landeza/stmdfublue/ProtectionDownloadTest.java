/*
 * Exercises the readout and write protection menu actions and the flash download path against a
 * board from BoardStandIn. connectedMain() fills the whole flash with seeded random bytes before
 * connecting, so downloads can be checked byte by byte and a blank board shows that an erase took
 * place. download() opens the download settings screen, fills it in, applies it and passes its
 * result to MainActivity; finished() then waits for the task's end and checks its result code.
 * assertFileHoldsFlash() loads the written file with CFirmwarePack and compares it with the
 * board's memory.
 */
package com.landeza.stmdfublue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.landeza.firmwarelib.CFirmwareData;
import com.landeza.firmwarelib.CMemPage;
import com.landeza.stubs.BoardStandIn;
import com.landeza.stubs.Stm32BootloaderStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

public class ProtectionDownloadTest extends AppTestBase {
    private static final int BASE = Stm32BootloaderStandIn.FLASH_BASE;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Stm32BootloaderStandIn mBoard;

    private MainActivity connectedMain() {
        mBoard = BoardStandIn.install();
        byte[] flash = new byte[Stm32BootloaderStandIn.FLASH_SIZE];
        // Seed 3 keeps the flash contents the same on every run.
        new Random(3).nextBytes(flash);
        mBoard.write(BASE, flash);
        MainActivity main = startMain();
        BoardStandIn.connect(main, CGeneral.BLUETOOTH_MODE_CLASSIC);
        return main;
    }

    private static String log(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvLog)).getText().toString();
    }

    /** Waits for the running task; asserts it ended as expected, with the result shown. */
    private static void finished(MainActivity main, int result) {
        Intent done = BoardStandIn.waitForTask();
        idle();
        // The result code must match exactly, 0 for success and 1 for a refused task, and the log
        // must show the operation-complete line.
        assertEquals(result, done.getIntExtra(CDfuUartLoader.EXTRA_RESULT, -1));
        assertTrue(log(main).contains(main.getString(R.string.str_operation_complete)));
    }

    private static void confirmed(MainActivity main, int menuId, int result) {
        selectMenu(main, menuId);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        finished(main, result);
    }

    @Test
    public void setReadoutProtectionThenDownloadRefused() throws Exception {
        MainActivity main = connectedMain();
        // The first request, on an unprotected chip, must return 0.
        confirmed(main, R.id.menu_action_set_readout_protect, 0);
        assertTrue(mBoard.isReadoutProtected());
        confirmed(main, R.id.menu_action_set_readout_protect, 1);   // a protected chip refuses it
        File file = tmp.newFile("locked.hex");
        // Downloading the whole flash from the protected chip must fail with result 1. The dialog
        // must end with the protection message, and the chosen file must stay empty.
        download(main, CGeneral.FILE_FORMAT_HEX, -1, 0, Uri.fromFile(file), null, 1);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith("Read out protection is set"));
        assertEquals(0, file.length());
    }

    @Test
    public void removeReadoutProtectionMassErases() {
        MainActivity main = connectedMain();
        mBoard.setReadoutProtected(true);
        // Removing readout protection must also wipe the random flash contents.
        confirmed(main, R.id.menu_action_remove_readout_protect, 0);
        assertFalse(mBoard.isReadoutProtected());
        assertTrue(mBoard.isBlank());
    }

    @Test
    public void removeWriteProtection() {
        MainActivity main = connectedMain();
        mBoard.setWriteProtected(true);
        confirmed(main, R.id.menu_action_remove_write_protect, 0);
        assertFalse(mBoard.isWriteProtected());
    }

    /** Opens the download settings from the menu; returns the screen and its request. */
    private static DownloadSettingsActivity settings(MainActivity main, Intent[] request) {
        selectMenu(main, R.id.menu_action_download);
        // The request is kept in request[0] so that download() can later hand the screen's result
        // back against it.
        request[0] = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DownloadSettingsActivity.class, request[0]).setup().get();
    }

    /** Fills in the settings screen, applies, and hands its result to MainActivity. */
    private static void download(MainActivity main, int format, long from, long to, Uri uri, String path, int result) {
        Intent[] request = new Intent[1];
        DownloadSettingsActivity screen = settings(main, request);
        // With a Uri, the file comes from the create-document picker, answered with RESULT_OK;
        // otherwise the path is typed into the field.
        if (uri != null) {
            screen.findViewById(R.id.btSelectFile).performClick();
            Intent create = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
            shadowOf(screen).receiveResult(create, Activity.RESULT_OK, new Intent().setData(uri));
        } else {
            ((EditText) screen.findViewById(R.id.edFilePath)).setText(path);
        }
        ((Spinner) screen.findViewById(R.id.spFileFormat)).setSelection(format);
        ((CheckBox) screen.findViewById(R.id.cbIsFullMemory)).setChecked(from < 0);
        // A negative from checks the full-memory box; otherwise both range ends are typed as eight
        // upper-case hex digits.
        if (from >= 0) {
            ((EditText) screen.findViewById(R.id.edAddressFrom)).setText(String.format("%08X", from));
            ((EditText) screen.findViewById(R.id.edAddressTo)).setText(String.format("%08X", to));
        }
        // Pending UI work runs before Apply is clicked.
        idle();
        screen.findViewById(R.id.btApply).performClick();
        ShadowActivity shadow = shadowOf(screen);
        // Apply must close the screen, and its result code and intent then go to MainActivity as
        // the activity result.
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(request[0], shadow.getResultCode(), shadow.getResultIntent());
        finished(main, result);
    }

    /** The file holds the board's bytes from..to, nothing else. */
    private void assertFileHoldsFlash(File file, int format, int from, int to) {
        CFirmwarePack pack = new CFirmwarePack(file.getPath());
        pack.setFileType(format);
        pack.setStartAddress(from);
        CFirmwareData data = pack.loadData();
        int total = 0;
        for (int i = 0; i < data.getPageCount(); i++) {
            CMemPage page = data.getPage(i);
            // Every page must lie inside [from, to) and match the board; copyOf keeps only the
            // first Length bytes of Data for the comparison.
            assertTrue(page.Address >= from && page.Address + page.Length <= to);
            byte[] bytes = Arrays.copyOf(page.Data, page.Length);
            assertArrayEquals(mBoard.read(page.Address, page.Length), bytes);
            total += page.Length;
        }
        // The page lengths must also add up to the range size, for the range test 0x4E8 - 0x100 =
        // 0x3E8, which is 1000 bytes.
        assertEquals(to - from, total);
    }

    @Test
    public void downloadWholeFlashToSafUri() throws Exception {
        MainActivity main = connectedMain();
        // SAF is in use by default here, so the file is chosen through the create-document picker.
        assertTrue(CGeneral.isSafUse);
        File file = tmp.newFile("flash.hex");
        download(main, CGeneral.FILE_FORMAT_HEX, -1, 0, Uri.fromFile(file), null, 0);
        assertFileHoldsFlash(file, CGeneral.FILE_FORMAT_HEX, BASE, BASE + Stm32BootloaderStandIn.FLASH_SIZE);
    }

    @Test
    public void downloadRangeToPathInEachFormat() throws Exception {
        MainActivity main = connectedMain();
        CGeneral.isSafUse = false;
        for (int format = 0; format < 3; format++) {
            // The out folder is not created beforehand, so the download itself has to create it
            // before the file can be loaded.
            File file = new File(tmp.getRoot(), "out/range" + format);
            download(main, format, BASE + 0x100, BASE + 0x4E8, null, file.getPath(), 0);
            assertFileHoldsFlash(file, format, BASE + 0x100, BASE + 0x4E8);
        }
    }

    @Test
    public void settingsRefuseEmptyPathAndBadRange() {
        MainActivity main = startMain();
        CGeneral.isSafUse = false;
        DownloadSettingsActivity screen = settings(main, new Intent[1]);
        // With SAF off, the screen starts with a default path and an end address of 08001000, and
        // the start field is disabled while full memory is checked.
        assertEquals("/sdcard/stmdfublue/downloads/1.hex", ((EditText) screen.findViewById(R.id.edFilePath)).getText().toString());
        assertEquals("08001000", ((EditText) screen.findViewById(R.id.edAddressTo)).getText().toString());
        assertFalse(screen.findViewById(R.id.edAddressFrom).isEnabled());
        ((EditText) screen.findViewById(R.id.edFilePath)).setText("");
        screen.findViewById(R.id.btApply).performClick();
        // An empty path is refused with the set-file-path instruction.
        assertEquals(main.getString(R.string.str_instruction_set_filepath),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ((EditText) screen.findViewById(R.id.edFilePath)).setText("x.hex");
        ((CheckBox) screen.findViewById(R.id.cbIsFullMemory)).setChecked(false);
        assertTrue(screen.findViewById(R.id.edAddressFrom).isEnabled());
        ((EditText) screen.findViewById(R.id.edAddressTo)).setText("08000000");
        screen.findViewById(R.id.btApply).performClick();
        assertEquals(main.getString(R.string.str_instruction_set_address_range),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(screen.isFinishing());
    }
}
