/*
 * Drives the main screen against a board connected through BoardStandIn and runs flash tasks end
 * to end: writes in three formats, a write with a mismatched format, erase, blank check, compare,
 * and a break during a write. Firmware files go in a temporary folder; text() builds Intel HEX or
 * S-record text from address and byte blocks, and pick() chooses the file. Each task starts from a
 * button or menu item and is confirmed where a dialog asks. finish() then waits for the task's
 * finishing intent and checks the result code, the log and the result dialog, after which board
 * memory is read back through mBoard.
 */
package com.landeza.stmdfublue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.landeza.stubs.BoardStandIn;
import com.landeza.stubs.Stm32BootloaderStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

public class FlashTasksTest extends AppTestBase {
    private static final int BASE = Stm32BootloaderStandIn.FLASH_BASE;
    private static final int TAIL = BASE + 0x13F0;    // 40 bytes across the border of pages 4 and 5

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Stm32BootloaderStandIn mBoard;
    private MainActivity mMain;

    private void startConnected() {
        mBoard = BoardStandIn.install();
        mMain = startMain();
        BoardStandIn.connect(mMain, CGeneral.BLUETOOTH_MODE_CLASSIC);
    }

    private static byte[] random(int length, int seed) {
        byte[] data = new byte[length];
        new Random(seed).nextBytes(data);
        return data;
    }

    /**
     * The checksum covers every field byte, count included: Intel HEX uses the two's complement of
     * the sum's low byte, S-records the one's complement. For 02 00 00 04 08 00 the sum is 0x0E,
     * which gives F2 as in :020000040800F2; for the S7 fields 05 08 00 00 00 the sum 0x0D also
     * gives F2.
     */
    private static String record(String head, ByteArrayOutputStream fields, boolean intel) {
        StringBuilder line = new StringBuilder(head);
        int sum = 0;
        for (byte b : fields.toByteArray()) {
            sum += b & 0xFF;
            line.append(String.format("%02X", b & 0xFF));
        }
        return line.append(String.format("%02X\n", (intel ? -sum : ~sum) & 0xFF)).toString();
    }

    /** Intel HEX (format 0) or S-record (1) text of blocks, each an address and its bytes. */
    private static String text(int format, Object... blocks) {
        StringBuilder out = new StringBuilder();
        for (int k = 0; k < blocks.length; k += 2) {
            int address = (Integer) blocks[k];
            byte[] data = (byte[]) blocks[k + 1];
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            // Intel HEX data records carry only 16 address bits, so each block first writes a type
            // 04 record with the upper 16 bits. Because of this, a block must stay within one 64
            // KiB range.
            if (format == 0) {
                f.write(2); f.write(0); f.write(0); f.write(4); f.write(address >>> 24); f.write(address >>> 16);
                out.append(record(":", f, true));
            }
            // Data goes out in records of at most 16 bytes, so the 40 bytes at TAIL become records
            // of 16, 16 and 8.
            for (int i = 0; i < data.length; i += 16) {
                int a = address + i, n = Math.min(16, data.length - i);
                f = new ByteArrayOutputStream();
                // The S3 count adds 5 for the four address bytes and the checksum.
                // ByteArrayOutputStream.write(int) keeps only the low 8 bits, and that is how each
                // shifted address becomes a single byte.
                f.write(format == 0 ? n : n + 5);
                if (format == 1) {
                    f.write(a >>> 24); f.write(a >>> 16);
                }
                f.write(a >>> 8); f.write(a);
                if (format == 0)
                    f.write(0);
                f.write(data, i, n);
                out.append(record(format == 0 ? ":" : "S3", f, format == 0));
            }
        }
        // The text ends with the Intel end-of-file record or with an S7 record holding 0x08000000.
        return out.append(format == 0 ? ":00000001FF\n" : "S70508000000F2\n").toString();
    }

    private File file(String name, byte[] content) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** Picks the file through the SAF picker's result, as from API 30. */
    private void pick(File file) {
        mMain.findViewById(R.id.btSelectFile).performClick();
        // The select button must have started an activity for result, and its request is answered
        // with RESULT_OK and a file Uri.
        Intent request = shadowOf(mMain).getNextStartedActivityForResult().intent;
        shadowOf(mMain).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private void menu(int itemId) {
        selectMenu(mMain, itemId);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits for the task; checks its result and the log, returns the result dialog's message. */
    private String finish(boolean success) {
        // A missing EXTRA_RESULT reads as -1 and counts as failure; only 0 is success.
        Intent done = BoardStandIn.waitForTask();
        idle();
        assertEquals(success, done.getIntExtra(CDfuUartLoader.EXTRA_RESULT, -1) == 0);
        String log = ((TextView) mMain.findViewById(R.id.tvLog)).getText().toString();
        assertTrue(log, log.contains("Operation complete: " + (success ? "success" : "failed")));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void writesHexSrecAndBinaryErasingOnlyNeededPagesThenGoes() throws Exception {
        // WFS:EONP and WFS:GOAP are turned on before the activity starts. With them, every write
        // must leave the byte 0x5A at BASE + 0xF000 untouched and must end with a go to BASE.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("WFS:EONP", true).putBoolean("WFS:GOAP", true).commit();
        startConnected();
        mBoard.write(BASE + 0xF000, new byte[]{0x5A});
        String[] names = {"fw.hex", "fw.s19", "fw.bin"};
        for (int format = 0; format < 3; format++) {
            // The seeds differ per format, so each pass writes new bytes. The binary file holds
            // only head, while the text files also hold tail at TAIL.
            byte[] head = random(300, format), tail = random(40, format + 3);
            pick(file(names[format], format == 2 ? head : text(format, BASE, head, TAIL, tail).getBytes()));
            mMain.findViewById(R.id.btWriteToFlash).performClick();
            // Each successful write lowers the allowance by one, so the dialogs end with 24, 23
            // and 22 uploads left.
            assertTrue(finish(true).endsWith("Uploads left: " + (24 - format)));
            assertArrayEquals(names[format], head, mBoard.read(BASE, 300));
            if (format < 2)
                assertArrayEquals(names[format], tail, mBoard.read(TAIL, 40));
            assertEquals(BASE, mBoard.getGoAddress());
        }
        assertEquals(22, CAppInfo.getInstance().getPermittedUploadLeft());
        assertEquals(0x5A, mBoard.read(BASE + 0xF000, 1)[0]);
    }

    @Test
    public void writeFailsWhenReadoutProtectionIsRefused() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("WFS:SROP", true).commit();
        startConnected();
        // With the SROP setting on and the board refusing 0x82, the whole write must end as
        // failed.
        mBoard.refuse(0x82);
        pick(file("fw.bin", random(300, 2)));
        mMain.findViewById(R.id.btWriteToFlash).performClick();
        finish(false);
    }

    @Test
    public void binaryNamedHexIsWrittenAsHexAfterYes() throws Exception {
        startConnected();
        byte[] head = random(300, 1);
        File file = file("fw.hex", text(0, BASE, head).getBytes());
        // With SAF off, the path is set directly and declared binary although the content is Intel
        // HEX. The write first asks about Intel HEX; after Yes, the data lands at BASE and the
        // format label changes.
        CGeneral.isSafUse = false;
        mMain.setLoadFilePath(file.getPath(), CGeneral.FILE_FORMAT_BIN, false);
        mMain.findViewById(R.id.btWriteToFlash).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Intel HEX"));
        confirm();
        finish(true);
        assertArrayEquals(head, mBoard.read(BASE, 300));
        assertEquals("Intel HEX", ((TextView) mMain.findViewById(R.id.tvFileFormat)).getText().toString());
    }

    @Test
    public void eraseBlanksTheBoard() {
        startConnected();
        mBoard.write(BASE, new byte[]{1, 2, 3});
        // Bytes at BASE and at BASE + 0xFFFF must both be cleared by the erase.
        mBoard.write(BASE + 0xFFFF, new byte[]{4});
        menu(R.id.menu_action_erase);
        confirm();
        finish(true);
        assertTrue(mBoard.isBlank());
    }

    @Test
    public void checkBlankFindsAWrittenByte() {
        startConnected();
        menu(R.id.menu_action_check_blank);
        assertEquals("The flash is blank", finish(true));
        // A single zero byte written at BASE + 0x4321 makes the check fail. The message names
        // 0x08004320, the address just below that byte, not the byte's own address.
        mBoard.write(BASE + 0x4321, new byte[]{0});
        menu(R.id.menu_action_check_blank);
        assertTrue(finish(false).contains("0x08004320"));
    }

    @Test
    public void compareFindsADifference() throws Exception {
        startConnected();
        byte[] head = random(300, 5), tail = random(40, 6);
        pick(file("fw.hex", text(0, BASE, head, TAIL, tail).getBytes()));
        mBoard.write(BASE, head);
        mBoard.write(TAIL, tail);
        menu(R.id.menu_action_compare);
        assertEquals("The flash matches the file", finish(true));
        // The ~ makes sure the byte differs. It sits at TAIL + 17 = BASE + 0x1401, just past the
        // page border, and the message must name 0x08001400.
        mBoard.write(TAIL + 17, new byte[]{(byte) ~tail[17]});
        menu(R.id.menu_action_compare);
        assertTrue(finish(false).contains("0x08001400"));
    }

    @Test
    public void breakStopsALongWrite() throws Exception {
        startConnected();
        pick(file("big.bin", random(60 * 1024, 9)));
        synchronized (mBoard) {  // the board answers only after the break: a slow link
            mMain.findViewById(R.id.btWriteToFlash).performClick();
            // Break is clicked and confirmed while this thread holds mBoard's lock. The write must
            // then end as stopped, with 25 uploads still left and nothing on the board.
            mMain.findViewById(R.id.btBreakProcess).performClick();
            confirm();
        }
        assertEquals("Operation stopped", finish(false));
        assertEquals(25, CAppInfo.getInstance().getPermittedUploadLeft());
        assertTrue(mBoard.isBlank());
    }
}
