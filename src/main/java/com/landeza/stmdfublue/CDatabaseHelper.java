/*
 * Opens the app's SQLite database through a single lazily created helper. onCreate builds the
 * devices and coupons tables for schema 2, and onUpgrade adds the coupons table to databases at
 * version 1 or below. sqlStr quotes values for SQL text built by string concatenation.
 */
package com.landeza.stmdfublue;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CDatabaseHelper extends SQLiteOpenHelper {

// параметры базы данных
    private static final String     DATABASE_NAME = "stmdfublue.db";
    /**
     * When this is raised, SQLiteOpenHelper calls onUpgrade with the stored version. Version 2 is
     * the one that introduced the coupons table.
     */
    private static final int        SCHEMA = 2;                     // cheme version

// названия таблиц, атрибутов
    public static final String      TABLE_NAME_DEVICES = "devices";
    public static final String      TABLE_NAME_COUPONS = "coupons";

    public static final String      FIELD_NAME_DEV_NAME    = "name";
    public static final String      FIELD_NAME_DEV_TYPE    = "dev_type";
    public static final String      FIELD_NAME_DEV_ADDRESS = "address";
    public static final String      FIELD_NAME_ID = "id";
    public static final String      FIELD_NAME_ACCESS = "access";
    public static final String      FIELD_NAME_COUPON = "coupon";


    private static CDatabaseHelper  sDatabaseHelper;

// singleton
    private CDatabaseHelper() {
        // The context is the one CGeneral.context holds when getInstance first runs, and a later
        // change to that field has no effect on the helper.
        super(CGeneral.context, DATABASE_NAME, null, SCHEMA);
    }

    //---------------------------------------------------------------------------------------------
    // обработчик создание таблиц базы данных

    @Override
    public void onCreate(SQLiteDatabase db) {
// таблица устройств

        try {
            // Both tables are created in one transaction. endTransaction in the finally block
            // commits only if setTransactionSuccessful was reached; otherwise it rolls back.
            db.beginTransaction ();

            db.execSQL("CREATE TABLE " + TABLE_NAME_DEVICES + " (" +
                    FIELD_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    FIELD_NAME_DEV_NAME + " TEXT, " +
                    FIELD_NAME_DEV_ADDRESS + " TEXT, " +
                    FIELD_NAME_DEV_TYPE + " INTEGER, " +
                    FIELD_NAME_ACCESS + " INTEGER)");

// копоны
            db.execSQL("CREATE TABLE " + TABLE_NAME_COUPONS + " (" +
                    FIELD_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    FIELD_NAME_COUPON + " BIGINT)");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //---------------------------------------------------------------------------------------------
    // обработчик обновления таблицы базы данных

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

// version 2 - add table coupon
        if (oldVersion <= 1) {
            // This must create the same coupons table as onCreate, so that upgraded and freshly
            // created databases end up with the same schema.
            try {
                db.beginTransaction();

                db.execSQL("CREATE TABLE " + TABLE_NAME_COUPONS + " (" +
                        FIELD_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        FIELD_NAME_COUPON + " BIGINT)");

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // получить экземпляр базы данных

    public static CDatabaseHelper getInstance() {
        // The helper is created on the first call, and every later call returns that same object.
        if (sDatabaseHelper == null)
            sDatabaseHelper = new CDatabaseHelper();
        return sDatabaseHelper;
    }

    //---------------------------------------------------------------------------------------------
    // заключить строку в кавычки для sql

    public static String sqlStr(String value) {
        // A string literal in single quotes, never an identifier; embedded single quotes are
        // doubled: a'b becomes 'a''b'. A null value throws NullPointerException.
        return "'" + value.replaceAll("'", "''") + "'";
    }
}
