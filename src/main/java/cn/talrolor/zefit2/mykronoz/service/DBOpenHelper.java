/*
 * Creates and upgrades the app's SQLite database, pedometer_apps.db, with tables for sports
 * records, sleep records, heart rate records, reminders, per-day sports totals, and hourly sports
 * and sleep caches. Android calls onCreate when the file is first opened and onUpgrade when the
 * stored version is below DBVERSION. An upgrade keeps no data: it drops every table, clears the
 * remembered sync date range in both preferences and PublicData, then rebuilds the schema through
 * onCreate.
 */
package cn.talrolor.zefit2.mykronoz.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;

public class DBOpenHelper extends SQLiteOpenHelper {

    private String uid = "";
    private Context mcontext;
    /**
     * Raising this on an installed app triggers onUpgrade, which erases every stored table.
     */
    private static final int DBVERSION = 4;

    public DBOpenHelper(Context context) {
        super(context, "pedometer_apps.db", null, DBVERSION);
        mcontext = context;
    }

    /**
     * Unique keys decide how duplicates are handled. tb_sports_data, tb_heart_data and
     * tb_sports_every_date use a plain UNIQUE timestamp, so inserting the same timestamp twice
     * fails with a constraint error. The sleep tables and tb_sports_cache_data use ON CONFLICT
     * REPLACE instead: writing sleep timestamp 1000 with type 2 twice, or the same date and hour
     * twice, leaves one row holding the last values.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 运动数据表
        db.execSQL("create table tb_sports_data ( sports_key_pk_id integer primary key autoincrement, sport_type int, sport_time_stamp long null unique, sport_steps int, sport_energy int, sport_cal int )");
        // 睡眠数据表
        db.execSQL("create table tb_sleep ( sleep_key_pk_id integer primary key autoincrement, sleep_type int, sleep_time_stamp long null" +
                " , UNIQUE(sleep_time_stamp,sleep_type) on conflict replace  " +
                " )");
        // 心率主表
        db.execSQL("create table tb_heart_data ( heart_key_pk_id integer primary key autoincrement, heart_mode int, heart_time_stamp long null unique, heart_value int, heart_min_value int, heart_max_value int, heart_avg_value int, heart_start_time_stamp long, heart_end_time_stamp long, heart_index int )");
        //提醒
        db.execSQL("create table tb_remind_notes ( remind_key_pk_id integer primary key autoincrement, remind_type int, remind_text varchar(20), remind_time_hours int , remind_time_minutes int , remind_week varchar(7), remind_set_ok int )");
        // 按天排表
        db.execSQL("create table tb_sports_every_date ( date_key_pk_id integer primary key autoincrement, date_time_stamp long null unique, date_steps int, date_energy int, date_cal int, date_goal_energy int  )");
        // sports cache data
        db.execSQL("create table tb_sports_cache_data ( cache_data_key_pk_id integer primary key autoincrement, cache_date long not null , cache_hour int not null , cache_steps int, cache_dis int, cache_cal int, UNIQUE(cache_date,cache_hour) on conflict replace  " +
                " )");
        // sleep cache data
        db.execSQL("create table tb_sleep_cache ( sleep_key_pk_id integer primary key autoincrement, sleep_type int, sleep_time_stamp long not null  , UNIQUE(sleep_time_stamp,sleep_type) on conflict replace  " +
                " )");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("test-data","need upgrade Database.........");
        // The drops ignore oldVersion and newVersion, so every upgrade path wipes the data the
        // same way.
        db.execSQL("DROP TABLE IF EXISTS tb_sports_data ");
        db.execSQL("DROP TABLE IF EXISTS tb_sleep ");
        db.execSQL("DROP TABLE IF EXISTS tb_heart_data ");
        db.execSQL("DROP TABLE IF EXISTS tb_remind_notes ");
        db.execSQL("DROP TABLE IF EXISTS tb_sports_every_date ");
        db.execSQL("DROP TABLE IF EXISTS tb_sports_cache_data ");
        db.execSQL("DROP TABLE IF EXISTS tb_sleep_cache ");
        ConfigHelper.setSharePref(PublicData.appContext2, "setting", "BEGIN_SYNSPORTDATE", -1);
        ConfigHelper.setSharePref(PublicData.appContext2, "setting", "END_SYNSPORTDATE", -1);
        // The in-memory copies are reset as well, so the running process agrees with the stored
        // -1.
        PublicData.synSport_date_begin = -1;
        PublicData.synSport_date_end = -1;
        // The tables must be dropped first, because these CREATE TABLE statements lack IF NOT
        // EXISTS and would fail on existing tables.
        onCreate(db);
    }
}
