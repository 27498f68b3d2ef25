/*
 * Walks from the purchase screen into coupon entry and checks that a coupon is refused without
 * touching the upload count. With 4 uploads left, the coupon info and its menu item are shown. A
 * code is then entered through the on-screen KeyboardView and the clipboard, and Apply reports
 * each refusal by toast while the activity stays open.
 */
package com.landeza.stmdfublue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

public class CouponTest extends AppTestBase {
    /**
     * Finds the first key whose primary code equals code and sends a down and an up touch at the
     * key's centre. Padding is added because key coordinates exclude it. A code with no matching
     * key is silently ignored.
     */
    private static void tap(KeyboardView keyboard, int code) {
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            if (key.codes[0] != code)
                continue;
            float x = keyboard.getPaddingLeft() + key.x + key.width / 2f;
            float y = keyboard.getPaddingTop() + key.y + key.height / 2f;
            long now = SystemClock.uptimeMillis();
            keyboard.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            // The up event follows the down by 50 ms, so the view handles it as a tap.
            keyboard.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            idle();
            return;
        }
    }

    @Test
    public void wellFormedCouponIsRefused() {
        // The upload count is stored in preferences before the activity starts, so the purchase
        // flow sees 4 left.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putInt(CAppInfo.APP_PREF_PERMITTED_LEFT, 4).commit();
        MainActivity main = startMain();
        selectMenu(main, R.id.menu_action_purchase);
        PurchaseActivity purchase = startedActivity(main, PurchaseActivity.class);
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.tvCouponInfo).getVisibility());
        RoboMenu menu = new RoboMenu(purchase);
        assertTrue(purchase.onCreateOptionsMenu(menu));
        assertTrue(menu.findItem(R.id.menu_action_use_free_coupon).isVisible());
        selectMenu(purchase, R.id.menu_action_use_free_coupon);
        CouponUseActivity coupon = startedActivity(purchase, CouponUseActivity.class);

        EditText field = coupon.findViewById(R.id.edCoupon);
        View apply = coupon.findViewById(R.id.btApply);
        KeyboardView keyboard = coupon.findViewById(R.id.keyboardview);
        field.requestFocus();
        idle();
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        // Each character doubles as its key code. Seven characters leave Apply disabled.
        for (char digit : "1A2B3C4".toCharArray())
            tap(keyboard, digit);
        assertEquals("1A2B3C4", field.getText().toString());
        assertFalse(apply.isEnabled());

        ClipboardManager clipboard = (ClipboardManager) coupon.getSystemService(Context.CLIPBOARD_SERVICE);
        // Pasting an eight-character code replaces the typed text and enables Apply.
        clipboard.setPrimaryClip(ClipData.newPlainText("coupon", "5E6F7A8B"));
        coupon.findViewById(R.id.btPaste).performClick();
        assertEquals("5E6F7A8B", field.getText().toString());
        assertTrue(apply.isEnabled());
        apply.performClick();
        assertEquals(coupon.getString(R.string.title_error) + "! " + coupon.getString(R.string.str_error_coupon_incorrect),
                ShadowToast.getTextOfLatestToast());
        // The refused coupon keeps the activity open and leaves the count at 4, both in CAppInfo
        // and in the stored preference.
        assertFalse(coupon.isFinishing());
        assertEquals(4, CAppInfo.getInstance().getPermittedUploadLeft());
        assertEquals(4, main.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE)
                .getInt(CAppInfo.APP_PREF_PERMITTED_LEFT, 0));

        // Changing only the last character to G, which is not a hex digit, gives the format error
        // instead of the incorrect-coupon one.
        clipboard.setPrimaryClip(ClipData.newPlainText("coupon", "5E6F7A8G"));
        coupon.findViewById(R.id.btPaste).performClick();
        apply.performClick();
        assertEquals(coupon.getString(R.string.title_error) + "! " + coupon.getString(R.string.str_error_coupon_incorrect_format),
                ShadowToast.getTextOfLatestToast());
    }
}
