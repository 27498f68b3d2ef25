/*
 * Builds and shows a one-button AlertDialog from the given title and text; showMsgError takes its
 * title from the title_error string resource.
 */
package com.landeza.stmdfublue;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Plain message boxes with a single OK button.
 */
public class miscGUI {

    public static void showMsg(Context context, String caption, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(caption);
        builder.setMessage(message);
        // A null listener means that pressing OK only dismisses the dialog.
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    public static void showMsgError(Context context, String message){
        showMsg(context, context.getString(R.string.title_error), message);
    }
}
