/*
 * Builds an AlertDialog with an optional format spinner, an optional name field and a list of the
 * current folder, and reports the chosen path with the active format id to the listener. The
 * setters must run before show, which builds the views from their values. updateList refills the
 * list and the title each time the folder or the format changes. Clicking a file and confirming a
 * typed name both end in selectFile, which needs a listener to be set.
 */
package com.landeza.stmdfublue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * File picker used where SAF is not: lists the subfolders of the current folder and the files that
 * match the active format's pattern (or the filter when no format is active). ".." goes up.
 */
public class OpenFileDialog {
    public interface OpenDialogListener {
        void OnSelectedFile(String path, int fileFormat);
    }

    private static final String PARENT_DIR = "..";

    private Context mContext;
    /**
     * The external storage root is used unless setStartPath gives another folder.
     */
    private String mCurrentPath = Environment.getExternalStorageDirectory().getPath();
    private String mFilter;
    private boolean mIsEditMode;
    private Drawable mFolderIcon;
    private Drawable mFileIcon;
    private OpenDialogListener mListener;
    private ArrayList<Integer> mFormatIds = new ArrayList<Integer>();
    private ArrayList<String> mFormatNames = new ArrayList<String>();
    private ArrayList<String> mFormatPatterns = new ArrayList<String>();
    /**
     * -1 finds no format unless one was registered with that id, and updateList then uses mFilter.
     */
    private int mActiveFormatId = -1;
    private AlertDialog mDialog;
    private ArrayAdapter<String> mAdapter;

    public OpenFileDialog(Context context) {
        mContext = context;
    }

    public void setStartPath(String path) {
        if (path != null) {
            mCurrentPath = path;
        }
    }

    /**
     * A regex matched against whole file names; null lists every file.
     */
    public void setFilter(String filter) {
        mFilter = filter;
    }

    /** Adds a name field and OK so the user can name a new file in the current folder. */
    public void setIsEditModeOption() {
        mIsEditMode = true;
    }

    public void setFolderIcon(Drawable icon) {
        mFolderIcon = icon;
    }

    public void setFileIcon(Drawable icon) {
        mFileIcon = icon;
    }

    public void setOpenDialogListener(OpenDialogListener listener) {
        mListener = listener;
    }

    /**
     * The three lists grow together, so one index gives a format's id, its spinner name and its
     * pattern.
     */
    public void addFileFormat(int id, String name, String pattern) {
        mFormatIds.add(id);
        mFormatNames.add(name);
        mFormatPatterns.add(pattern);
    }

    public void setActiveFileFormatId(int id) {
        mActiveFormatId = id;
    }

    public void show() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);

        if (!mFormatIds.isEmpty()) {
            Spinner spFormat = new Spinner(mContext);
            spFormat.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, mFormatNames));
            // An active id that is not registered selects the first entry.
            spFormat.setSelection(Math.max(mFormatIds.indexOf(mActiveFormatId), 0));
            spFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Changing the format refilters the current folder.
                    mActiveFormatId = mFormatIds.get(position);
                    updateList();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            layout.addView(spFormat);
        }

        final EditText edName = new EditText(mContext);
        // Created in every mode so the OK handler can read it; it is only shown in edit mode.
        if (mIsEditMode) {
            layout.addView(edName);
        }

        mAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, new ArrayList<String>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView)super.getView(position, convertView, parent);
                String name = getItem(position);
                // The list holds names only, so each row asks the file system whether it is a
                // folder; ".." always gets the folder icon.
                boolean isFolder = name.equals(PARENT_DIR) || new File(mCurrentPath, name).isDirectory();
                view.setCompoundDrawablesWithIntrinsicBounds(isFolder ? mFolderIcon : mFileIcon, null, null, null);
                return view;
            }
        };
        ListView lvFiles = new ListView(mContext);
        lvFiles.setAdapter(mAdapter);
        lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = mAdapter.getItem(position);
                // ".." is listed only when a parent exists, so getParentFile is not null here.
                File file = name.equals(PARENT_DIR) ? new File(mCurrentPath).getParentFile() : new File(mCurrentPath, name);
                // Folders are entered; a file is chosen at once on click.
                if (file.isDirectory()) {
                    mCurrentPath = file.getPath();
                    updateList();
                } else {
                    selectFile(file.getPath());
                }
            }
        });
        layout.addView(lvFiles);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(mCurrentPath)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null);
        if (mIsEditMode) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The typed name is taken as it is, relative to the current folder.
                    selectFile(new File(mCurrentPath, edName.getText().toString()).getPath());
                }
            });
        }
        mDialog = builder.create();
        // updateList sets the title through mDialog, so it must run after create.
        updateList();
        mDialog.show();
    }

    private void updateList() {
        File dir = new File(mCurrentPath);
        int index = mFormatIds.indexOf(mActiveFormatId);
        String pattern = index >= 0 ? mFormatPatterns.get(index) : mFilter;
        ArrayList<String> folders = new ArrayList<String>();
        ArrayList<String> files = new ArrayList<String>();
        // listFiles gives null for a folder that can't be read, and the list then holds only "..".
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isDirectory()) {
                    folders.add(f.getName());
                } else if (pattern == null || f.getName().matches(pattern)) {
                    files.add(f.getName());
                }
            }
        }
        // Folders come before files, each in natural String order, so upper case sorts first ("Z"
        // before "a").
        Collections.sort(folders);
        Collections.sort(files);

        mAdapter.clear();
        // ".." is offered only below the root.
        if (dir.getParent() != null) {
            mAdapter.add(PARENT_DIR);
        }
        mAdapter.addAll(folders);
        mAdapter.addAll(files);
        mDialog.setTitle(mCurrentPath);
    }

    private void selectFile(String path) {
        // Reports the format active now: -1 if none was set or picked.
        mListener.OnSelectedFile(path, mActiveFormatId);
        mDialog.dismiss();
    }
}
