/*
 * Lazily creates one shared checker whose check method only stores the given activity and writes a
 * debug log line; nothing is fetched or compared.
 */
package com.landeza.stmdfublue;

import android.app.Activity;
import android.util.Log;

public class CUpdateChecker {
    private Activity mActivity;

    private static CUpdateChecker sUpdateChecker;

    protected CUpdateChecker() {
    }

    public static CUpdateChecker getInstance() {
        if (sUpdateChecker == null) {
            sUpdateChecker = new CUpdateChecker();
        }
        return sUpdateChecker;
    }

    public void check(Activity activity) {
        mActivity = activity;
        Log.d(CGeneral.APP_TAG, "CUpdateChecker check");
    }
}
