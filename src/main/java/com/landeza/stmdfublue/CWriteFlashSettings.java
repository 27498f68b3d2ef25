/*
 * Holds the five on/off options for flash writing as a lazily created singleton, backed by the
 * default shared preferences. The constructor builds the options, puts them in a fixed list and
 * loads stored values, so CGeneral.context must already be set when getInstance is first called.
 * The list order drives load, save and the summary string. fix takes a snapshot of every value and
 * reset restores it, which lets a settings screen discard edits; save writes the current values
 * back.
 */
package com.landeza.stmdfublue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class CWriteFlashSettings {
    /**
     * Ids that setValueById matches against CSetting.getId; each of the five settings gets a
     * distinct one.
     */
    public static final int SETTING_ERASE_ONLY_NEEDED_PAGES = 1;
    public static final int SETTING_UNSET_READOUT_PROTECTION = 2;
    public static final int SETTING_SET_READOUT_PROTECTION = 3;
    public static final int SETTING_GO_AFTER_PROGRAMMING = 4;
    public static final int SETTING_UNSET_WRITE_PROTECTION = 5;

    private CSetting mSettingsEraseOnlyNeededPages;
    private CSetting mSettingsUnsetWriteProtection;
    private CSetting mSettingsUnsetReadoutProtection;
    private CSetting mSettingsSetReadoutProtection;
    private CSetting mSettingsGoAfterProgrammming;
    private ArrayList<CSetting> mList;

    private static CWriteFlashSettings sWriteFlashSettings;

    /**
     * A single named boolean option with a live value, a snapshot taken by fix, and the fallback
     * used when preferences hold no stored value.
     */
    public class CSetting {
        private String mName;
        private int mId;
        private boolean mValue = false;
        /**
         * Starts false, so reset before any fix turns the option off rather than restoring a
         * loaded value.
         */
        private boolean mValueFixed = false;
        private String mShortName;
        private boolean mValueDefault = false;

        public CSetting(int id, String shortName, String name) {
            mId = id;
            mName = name;
            mShortName = shortName;
        }

        public boolean getValue() {
            return mValue;
        }

        public void setValue(boolean value) {
            mValue = value;
        }

        public int getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getShortName() {
            return mShortName;
        }

        public void fix() {
            mValueFixed = mValue;
        }

        public void reset() {
            mValue = mValueFixed;
        }

        /**
         * Preference key is the prefix plus the short name, e.g. "EONP" is stored under
         * "WFS:EONP".
         */
        public String getKeyName() {
            return "WFS:" + mShortName;
        }

        public void setDefaultValue(boolean value) {
            mValueDefault = value;
        }

        public boolean getDefaultValue() {
            return mValueDefault;
        }
    }

    private CWriteFlashSettings() {
        mList = new ArrayList<CSetting>();

        // Display names come from string resources, so they follow the device language while the
        // short names and keys stay fixed.
        mSettingsEraseOnlyNeededPages = new CSetting(SETTING_ERASE_ONLY_NEEDED_PAGES, "EONP", CGeneral.getResString(R.string.str_write_settings_eonp));
        mSettingsUnsetReadoutProtection = new CSetting(SETTING_UNSET_READOUT_PROTECTION, "UROP", CGeneral.getResString(R.string.str_write_settings_urop));
        mSettingsSetReadoutProtection = new CSetting(SETTING_SET_READOUT_PROTECTION, "SROP", CGeneral.getResString(R.string.str_write_settings_srop));
        mSettingsGoAfterProgrammming = new CSetting(SETTING_GO_AFTER_PROGRAMMING, "GOAP", CGeneral.getResString(R.string.str_write_settings_goap));
        mSettingsUnsetWriteProtection = new CSetting(SETTING_UNSET_WRITE_PROTECTION, "UWRP", CGeneral.getResString(R.string.str_write_settings_uwrp));

        // List order (EONP, UROP, UWRP, SROP, GOAP) differs from id order and sets the order of
        // names in getString.
        mList.add(mSettingsEraseOnlyNeededPages);
        mList.add(mSettingsUnsetReadoutProtection);
        mList.add(mSettingsUnsetWriteProtection);
        mList.add(mSettingsSetReadoutProtection);
        mList.add(mSettingsGoAfterProgrammming);

        // Runs last because it iterates mList and needs every setting already added.
        load();
    }

    public static CWriteFlashSettings getInstance() {
        if (sWriteFlashSettings == null) {
            sWriteFlashSettings = new CWriteFlashSettings();
        }
        return sWriteFlashSettings;
    }

    public boolean getEraseOnlyNeededPages() {
        return mSettingsEraseOnlyNeededPages.getValue();
    }

    public boolean getUnsetReadoutProtection() {
        return mSettingsUnsetReadoutProtection.getValue();
    }

    public boolean getSetReadoutProtection() {
        return mSettingsSetReadoutProtection.getValue();
    }

    public boolean getGoAfterProgramming() {
        return mSettingsGoAfterProgrammming.getValue();
    }

    public boolean getUnsetWriteProtection() {
        return mSettingsUnsetWriteProtection.getValue();
    }

    /**
     * Joins the short names of enabled settings in list order, e.g. EONP and GOAP on gives "EONP,
     * GOAP"; with nothing enabled it returns "none".
     */
    public String getString() {
        String result = "";
        int counter = 0;
        for (CSetting setting: mList) {
            if (setting.getValue()) {
                if (counter++ > 0) {
                    result += ", ";
                }
                result += setting.getShortName();
            }
        }
        if (counter == 0) {
            result = "none";
        }
        return result;
    }

    private void load() {
        // Only UROP defaults to on, so on a fresh install it starts enabled and all others start
        // off.
        mSettingsUnsetReadoutProtection.setDefaultValue(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CGeneral.context);
        for (CSetting setting: mList) {
            setting.setValue(prefs.getBoolean(setting.getKeyName(), setting.getDefaultValue()));
        }
    }

    /**
     * commit writes synchronously, so the values are stored when this returns.
     */
    public void save() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CGeneral.context);
        SharedPreferences.Editor editor = prefs.edit ();
        for (CSetting setting : mList) {
            editor.putBoolean(setting.getKeyName(), setting.getValue());
        }
        editor.commit();
    }

    public void fix() {
        for (CSetting setting: mList) {
            setting.fix();
        }
    }

    public void reset() {
        for (CSetting setting: mList) {
            setting.reset();
        }
    }

    /**
     * Ids are unique, so at most one setting changes; an unknown id changes nothing.
     */
    public void setValueById(int id, boolean value) {
        for (CSetting setting: mList) {
            if (setting.getId() == id) {
                setting.setValue(value);
            }
        }
    }

    /**
     * Returns the live list, so callers editing entries change this singleton's state directly.
     */
    public ArrayList<CSetting> getList() {
        return mList;
    }
}
