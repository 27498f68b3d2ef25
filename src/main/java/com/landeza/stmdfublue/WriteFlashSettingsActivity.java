/*
 * Lists every setting held by the shared CWriteFlashSettings instance as a checkbox and writes
 * each toggle straight back into that instance. The adapter binds the instance's own list and tags
 * each checkbox with its setting id. One listener serves all rows and maps the tag back to the
 * setting. The Apply and Cancel buttons only choose between RESULT_OK and RESULT_CANCELED before
 * finishing.
 */
package com.landeza.stmdfublue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;

//==========================================================================================================
//  экран параметров записи в память
//==========================================================================================================
public class WriteFlashSettingsActivity extends Activity
{
    private ListView                mLvSettings;
    private CConfigListAdapter      mConfigListAdapter;
    private CWriteFlashSettings     mWriteFlashSettings;
    private Button                  mBtApply;
    private Button                  mBtCancel;

    //------------------------------------------------------------------------------------------------------
    public class CConfigListAdapter extends ArrayAdapter<CWriteFlashSettings.CSetting>
    {
        public CConfigListAdapter(ArrayList<CWriteFlashSettings.CSetting> items)
        {
            // Wraps the settings list object itself and passes resource id 0, because getView
            // inflates item_config on its own.
            super(WriteFlashSettingsActivity.this, 0, items);
        }

        //------------------------------------------------------------------------------------------------------
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.item_config, null);

            CWriteFlashSettings.CSetting item = getItem(position);
            // Text, check state, tag and listener are all set on every call because rows are
            // recycled. A reused row therefore never keeps an earlier setting's id, since its tag
            // is overwritten.
            CheckBox                     cb = convertView.findViewById(R.id.cbConfig);
            cb.setText(item.getName());
            cb.setChecked(item.getValue());
            cb.setTag(item.getId());
            cb.setOnClickListener(mOnClickListener);

            return convertView;
        }
        //------------------------------------------------------------------------------------------------------
        private View.OnClickListener     mOnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CheckBox cb = (CheckBox)v;
                // The tag was set from getId in getView, so this cast relies on that id having
                // been boxed as an Integer.
                int       id = (int)cb.getTag();

               // Each click writes straight into the shared settings instance. Apply and Cancel
               // only change the result code; MainActivity saves on Apply and otherwise restores
               // the values it fixed before opening this screen.
               mWriteFlashSettings.setValueById(id, cb.isChecked());
            }
        };

    }
    //------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_flash_settings);

        // The adapter below uses this same instance's list, so the ids written back by the
        // listener refer to the settings shown in the rows.
        mWriteFlashSettings = CWriteFlashSettings.getInstance();

        mBtApply = findViewById(R.id.btApply);
        mBtCancel = findViewById(R.id.btCancel);

        mBtApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        mBtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);      // результат не сформирован
                finish();
            }
        });

        mLvSettings = findViewById(R.id.lvSettings);
        // The list from getList is bound directly, and toggles change its entries through
        // setValueById, with no copy in between.
        mConfigListAdapter = new CConfigListAdapter(mWriteFlashSettings.getList());

        mLvSettings.setAdapter(mConfigListAdapter);

    }
    //------------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    //------------------------------------------------------------------------------------------------------
}
//------------------------------------------------------------------------------------------------------
