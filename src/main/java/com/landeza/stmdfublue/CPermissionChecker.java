/*
 * Checks runtime permissions for this process and collects the names of those found denied. The
 * singleton captures the process and user ids when it is first created, and each check asks
 * CGeneral.context, which must already be set. Each failed check made with updateDeniedList true
 * adds to the denied list, duplicates included, until clearDeniedList is called.
 */
package com.landeza.stmdfublue;

import android.content.pm.PackageManager;

import java.util.ArrayList;

public class CPermissionChecker {
    private static CPermissionChecker mChecker;
    private static int mPid;
    private static int mUid;

    private static ArrayList<String> mDeniedList;

    private CPermissionChecker() {
        mDeniedList = new ArrayList<String>();

        mPid = android.os.Process.myPid();
        mUid = android.os.Process.myUid();
    }

    public static CPermissionChecker getInstance() {
        if (mChecker == null) {
            mChecker = new CPermissionChecker();
        }

        return mChecker;
    }

    public ArrayList<String> getDeniedList() {
        return mDeniedList;
    }

    public void clearDeniedList() {
        mDeniedList.clear();
    }

    public boolean checkPermission(String permName, boolean updateDeniedList) {
        boolean granted = false;

        if (CGeneral.context.checkPermission(permName, mPid, mUid) == PackageManager.PERMISSION_GRANTED) {
            granted = true;
        }

        if (!granted && updateDeniedList) {
            mDeniedList.add(permName);
        }

        return granted;
    }
}
