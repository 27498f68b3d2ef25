/*
 * Checks the screens and actions behind the main options menu: emailing the log, the About screen,
 * the purchase screen with no billing store available, the upload allowance, and the hidden update
 * check. Stored counts go into the app's shared preferences before startMain(), so the screens
 * read them on start. Task endings arrive as finishing broadcasts sent by finishTask(). Results
 * are read from started intents, views, dialogs, toasts and the log through Robolectric shadows.
 */
package com.landeza.stmdfublue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MenuScreensTest extends AppTestBase {
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sendLogByEmail() {
        MainActivity main = startMain();
        // A log line is broadcast and delivered by idle() before the email is built, so the body
        // must hold it between the log markers. No uploads have happened yet, so the load count is
        // 0.
        main.sendBroadcast(new Intent(CDfuUartLoader.ACTION_LOG_STR).putExtra(CDfuUartLoader.EXTRA_LOG_STR, "flash erased"));
        idle();
        selectMenu(main, R.id.menu_action_send_email);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("<log start>\nflash erased\n\n<log end>"));
        assertTrue(body.contains("Load count: 0"));
    }

    @Test
    public void aboutShowsCountsAndStatus() {
        // Stores 7 loads and 3 uploads left before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putInt(CAppInfo.APP_PREF_LOAD_COUNT, 7).putInt(CAppInfo.APP_PREF_PERMITTED_LEFT, 3).commit();
        MainActivity main = startMain();
        selectMenu(main, R.id.menu_action_about);
        // Opening About sets the non-main flag, which is false again once MainActivity receives
        // About's result.
        assertTrue(CGeneral.isNonMainActivityStarted());
        Intent request = shadowOf(main).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, request).setup().get();
        assertEquals(CGeneral.getResString(R.string.txt_app_status_restricted), text(about, R.id.tvStatus));
        // With 3 uploads left, the count is shown on an opaque yellow background (ARGB
        // 0xFFFFFF00), and the app id as eight upper-case hex digits.
        assertEquals(" : 7", text(about, R.id.tvUploadCount));
        assertEquals(" : 3", text(about, R.id.tvPermittedCount));
        assertEquals(0xFFFFFF00, ((ColorDrawable) about.findViewById(R.id.tvPermittedCount).getBackground()).getColor());
        assertEquals(String.format("%08X", CAppInfo.getInstance().getAppId()), text(about, R.id.tvAppId));
        about.findViewById(R.id.btPurchase).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        about.findViewById(R.id.btClose).performClick();
        // Robolectric does not pass results between these activities, so About's result code is
        // handed to main by hand.
        shadowOf(main).receiveResult(request, shadowOf(about).getResultCode(), null);
        assertFalse(CGeneral.isNonMainActivityStarted());
    }

    @Test
    public void purchaseStaysUnpaidWithoutStore() {
        MainActivity main = startMain();
        selectMenu(main, R.id.menu_action_purchase);
        PurchaseActivity purchase = startedActivity(main, PurchaseActivity.class);
        idle();
        // With no store available, billing setup ends with BILLING_UNAVAILABLE under the
        // StmDfuBlue log tag.
        assertTrue(ShadowLog.getLogsForTag("StmDfuBlue").stream().anyMatch(item -> item.msg.equals(
                "onBillingSetupFinished: Code " + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)));
        // The screen stays in its waiting state: no donation items, purchase disabled, no coupon
        // info and no options menu. Clicking purchase changes neither the unlimited flag nor the
        // 25 uploads left.
        assertEquals(CGeneral.getResString(R.string.billing_msg_wait_info), text(purchase, R.id.tvMessage));
        assertEquals(0, ((ListView) purchase.findViewById(R.id.lvDonate)).getAdapter().getCount());
        assertFalse(purchase.findViewById(R.id.btMakePurchase).isEnabled());
        assertEquals(View.GONE, purchase.findViewById(R.id.tvCouponInfo).getVisibility());
        assertFalse(purchase.onCreateOptionsMenu(new RoboMenu(purchase)));
        purchase.findViewById(R.id.btMakePurchase).performClick();
        assertFalse(CAppInfo.getInstance().isUnlimited());
        assertEquals(25, CAppInfo.getInstance().getPermittedUploadLeft());
        purchase.findViewById(R.id.btCancel).performClick();
        assertTrue(purchase.isFinishing());
    }

    private static void finishTask(MainActivity main, int taskId, int result) {
        // Sends the finishing broadcast with a caption and empty finish and error messages, then
        // idles so it is handled before the caller checks anything.
        main.sendBroadcast(new Intent(CDfuUartLoader.ACTION_FINISH).putExtra(CDfuUartLoader.EXTRA_TASK_ID, taskId)
                .putExtra(CDfuUartLoader.EXTRA_RESULT, result).putExtra(CDfuUartLoader.EXTRA_TASK_CAPTION, "Task")
                .putExtra(CDfuUartLoader.EXTRA_FINISH_MESSAGE, "").putExtra(CDfuUartLoader.EXTRA_ERROR_MESSAGE, ""));
        idle();
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void uploadAllowanceCountsDownAndBlocksAtZero() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putInt(CAppInfo.APP_PREF_PERMITTED_LEFT, 5).commit();
        MainActivity main = startMain();
        CAppInfo info = CAppInfo.getInstance();
        // Five uploads left does not count as low yet.
        assertFalse(info.isPermittedUploadLeftLow());
        // A failed write (result 1) leaves the count at 5. The successful write that follows
        // lowers it to 4, shows 4 in the dialog, counts one upload, turns the low flag on and
        // stores 4.
        finishTask(main, CDfuUartLoader.TASK_ID_WRITE, 1);
        assertEquals(5, info.getPermittedUploadLeft());
        finishTask(main, CDfuUartLoader.TASK_ID_WRITE, 0);
        assertTrue(latestMessage().endsWith(main.getString(R.string.msg_permitted_upload_left) + ": 4"));
        assertEquals(1, info.getUploadCount());
        assertTrue(info.isPermittedUploadLeftLow());
        assertEquals(4, prefs.getInt(CAppInfo.APP_PREF_PERMITTED_LEFT, 0));

        // At zero, the write button shows the no-permission dialog instead of writing, and that
        // dialog's positive button opens the purchase screen.
        info.zeroPermittedUploadLeft();
        main.findViewById(R.id.btWriteToFlash).performClick();
        assertEquals(main.getString(R.string.msg_no_upload_permission), latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Once unlimited, the allowance check passes and the write stops at the next check, no
        // file selected. A success still counts an upload but shows no count and leaves the stored
        // 0.
        info.setUnlimited();
        assertFalse(info.isPermittedUploadLeftLow());
        main.findViewById(R.id.btWriteToFlash).performClick();
        assertEquals(main.getString(R.string.msg_no_file_selected), ShadowToast.getTextOfLatestToast());
        finishTask(main, CDfuUartLoader.TASK_ID_WRITE, 0);
        assertFalse(latestMessage().contains(main.getString(R.string.msg_permitted_upload_left)));
        assertEquals(2, info.getUploadCount());
        assertEquals(0, prefs.getInt(CAppInfo.APP_PREF_PERMITTED_LEFT, -1));
    }

    @Test
    public void checkUpdateIsHiddenAndDoesNothing() {
        MainActivity main = startMain();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // The update item is hidden. Choosing it anyway starts nothing, shows no dialog and adds
        // nothing to the log.
        assertFalse(menu.findItem(R.id.menu_action_check_update).isVisible());
        assertTrue(menu.findItem(R.id.menu_action_purchase).isVisible());
        String log = text(main, R.id.tvLog);
        selectMenu(main, R.id.menu_action_check_update);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(log, text(main, R.id.tvLog));
    }
}
