/*
 * Owns the app's SQLite file with two tables: DeviceTable, one row per saved RunningStatus, and
 * SystemProperties, a key-value store with unique keys. Every access goes through getDatabase,
 * which caches one writable connection and reopens it whenever an earlier call has closed it. The
 * save, delete, max-id and list methods close the connection when done, so each call stands alone;
 * findDevice and getSystemProperty leave it open for the next caller to reuse. saveDevice calls
 * getMaxRecordId to assign ids to new records.
 */
package com.ixnora.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixnora.remote.entity.RunningStatus;

import java.util.ArrayList;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade drop both tables, so all stored devices and properties
     * are lost.
     */
    private static final int version = 3;
    private static final String databaseName = "DataBase.db";
    /**
     * Cached connection shared by all methods; close() shuts it and getDatabase reopens it on
     * demand.
     */
    private SQLiteDatabase database;

    public DbHelper(Context context) {
        super(context, databaseName, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns mirror RunningStatus fields in this order; getDevices and findDevice read them
        // back by index, so reordering here breaks both.
        String createProgramTable = "CREATE TABLE IF NOT EXISTS DeviceTable (" +
            "recordId INTEGER PRIMARY KEY AUTOINCREMENT," +
            "operatingMode INTEGER," +
            "currentTemp INTEGER," +
            "fanSpeed INTEGER," +
            "timerHour INTEGER," +
            "timerMinute INTEGER," +
            "timerSecond INTEGER," +
            "alarmHour INTEGER," +
            "alarmMinute INTEGER," +
            "alarmMemoryNumber INTEGER," +
            "muteFlag INTEGER," +
            "customSetpoint INTEGER)";

        //创建系统参数表
        String createSystemPropertiesTable = "CREATE TABLE IF NOT EXISTS SystemProperties (" +
            "recordId INTEGER PRIMARY KEY AUTOINCREMENT," +
            "property varchar(255) UNIQUE," +
            "value varchar(255))";
        db.execSQL(createProgramTable);
        db.execSQL(createSystemPropertiesTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String drop_program_sqlStatement = "DROP TABLE IF EXISTS " + "DeviceTable";
        String drop_sysProperties_sqlStatement = "DROP TABLE IF EXISTS " + "SystemProperties";
        // Activity3DataTable is dropped here but onCreate does not recreate it.
        String drop_Activity3Data_sqlStatement = "DROP TABLE IF EXISTS " + "Activity3DataTable";
        db.execSQL(drop_program_sqlStatement);
        db.execSQL(drop_sysProperties_sqlStatement);
        db.execSQL(drop_Activity3Data_sqlStatement);
        onCreate(db);
    }

    public SQLiteDatabase getDatabase() {
        // Needed because most methods close the connection after use, leaving this reference
        // closed.
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }
        return database;
    }

    @Override
    public void close() {
        super.close();
        database.close();
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * 获取最新的recordId ID
     *
     * @return
     */
    public int getMaxRecordId() {
        String sqlStatement = "SELECT MAX(recordId) FROM DeviceTable";
        Cursor cusCursor = getDatabase().rawQuery(sqlStatement, null);
        int num = 0;
        // On an empty table MAX still returns one row holding NULL.
        if (cusCursor.moveToNext()) {
            if (cusCursor.getCount() > 0) {
                num = cusCursor.getInt(0);
            }
        }
        close();
        closeCursor(cusCursor);
        return num;
    }

    /**
     * 删除对应recordId 的数据
     *
     * @param id
     */
    public void delDevice(int id) {
        SQLiteDatabase database = this.getDatabase();
        database.delete("DeviceTable", "recordId=?", new String[]{String.valueOf(id)});
        this.close();
    }

    /**
     * 保存数据
     *
     * @param device
     */
    public void saveDevice(RunningStatus device) {
        // A negative id marks a new record: with ids 1, 2 and 5 stored, it gets 6, written back
        // into the caller's object. getMaxRecordId closes the connection, and getDatabase below
        // reopens it.
        if (device.recordId < 0) {
            device.recordId = getMaxRecordId() + 1;
        }
        // INSERT OR REPLACE on the primary key turns a save with an existing recordId into an
        // overwrite of that row.
        String prepareStatement = "INSERT OR REPLACE INTO DeviceTable (recordId,operatingMode,currentTemp,fanSpeed,timerHour,timerMinute,timerSecond,alarmHour,alarmMinute,alarmMemoryNumber,muteFlag,customSetpoint) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
        SQLiteDatabase database = getDatabase();
        // Argument order must match the column list above one for one.
        Object[] bindArgs = new Object[]{device.recordId, device.operatingMode, device.currentTemp, device.fanSpeed, device.timerHour, device.timerMinute, device.timerSecond, device.alarmHour, device.alarmMinute, device.alarmMemoryNumber, device.muteFlag,device.customSetpoint};
        database.execSQL(prepareStatement, bindArgs);
        close();
    }

    public List<RunningStatus> getDevices() {
        List<RunningStatus> list = new ArrayList<>();
        SQLiteDatabase database = getDatabase();
        // Column order fixed here so the index reads below line up; an empty table yields an empty
        // list.
        Cursor cursor = database.query("DeviceTable", new String[]{
            "recordId", "operatingMode", "currentTemp", "fanSpeed", "timerHour", "timerMinute", "timerSecond", "alarmHour", "alarmMinute", "alarmMemoryNumber", "muteFlag", "customSetpoint"
        }, null, null, null, null, null);
        while (cursor.moveToNext()) {
            RunningStatus temp = new RunningStatus();
            temp.recordId = cursor.getInt(0);
            temp.operatingMode = cursor.getInt(1);
            temp.currentTemp = cursor.getInt(2);
            temp.fanSpeed = cursor.getInt(3);
            temp.timerHour = cursor.getInt(4);
            temp.timerMinute = cursor.getInt(5);
            temp.timerSecond = cursor.getInt(6);
            temp.alarmHour = cursor.getInt(7);
            temp.alarmMinute = cursor.getInt(8);
            temp.alarmMemoryNumber = cursor.getInt(9);
            temp.muteFlag = cursor.getInt(10);
            temp.customSetpoint = cursor.getInt(11);
            list.add(temp);
        }
        close();
        closeCursor(cursor);
        return list;

    }

    /**
     * 根据 id 查询对应数据
     *
     * @param id
     * @return
     */
    public RunningStatus findDevice(int id) {
        SQLiteDatabase database = this.getDatabase();
        // SELECT * relies on the table's column order from onCreate for the index reads below.
        String str = "select *  from DeviceTable where recordId = " + id;
        Cursor cursor = database.rawQuery(str, null);
        // When no row matches, this returns a blank RunningStatus with recordId -1, not null.
        RunningStatus device = new RunningStatus();
        device.recordId = -1;
        if (cursor.getCount() > 0) {
            cursor.moveToNext();
            device.recordId = cursor.getInt(0);
            device.operatingMode = cursor.getInt(1);
            device.currentTemp = cursor.getInt(2);
            device.fanSpeed = cursor.getInt(3);
            device.timerHour = cursor.getInt(4);
            device.timerMinute = cursor.getInt(5);
            device.timerSecond = cursor.getInt(6);
            device.alarmHour = cursor.getInt(7);
            device.alarmMinute = cursor.getInt(8);
            device.alarmMemoryNumber = cursor.getInt(9);
            device.muteFlag = cursor.getInt(10);
            device.customSetpoint = cursor.getInt(11);
        }
        cursor.close();
        return device;
    }

    public void saveSystemProperty(String property, String value) {
        SQLiteDatabase database = getDatabase();
        // Because property is UNIQUE, REPLACE deletes the old row and inserts a new one, keeping
        // one value per property under a fresh recordId.
        String prepareStatement = "INSERT OR REPLACE INTO SystemProperties(property, value) VALUES (?,?)";
        String[] bindArgs = new String[]{property, value};
        database.execSQL(prepareStatement, bindArgs);
        close();
    }

    public String getSystemProperty(String property) {
        SQLiteDatabase database = getDatabase();
        Cursor cursor = database.query("SystemProperties",
            new String[]{"value"},
            "property=?",
            new String[]{property},
            null,
            null,
            null);

        // Stays null when the property has never been saved.
        String str = null;
        if (cursor.moveToNext()) {
            str = cursor.getString(0);
        }
        cursor.close();
        return str;
    }
}
