/*
 * SQLite helper for one "Record" table in the app-private database "AudioRecorder", at version 1.
 * Each row stores a title, file path, duration, size text, insert time and a 0/1 favorite flag.
 * Every method opens the database itself. addRecord and the two readers close it afterwards, while
 * delete and the updates leave it open. The readers map columns by position, so they depend on the
 * column order in CREATE_TABLE_SQL.
 */
package com.example.vutha.audiorecord.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.example.vutha.audiorecord.model.Record;

import java.util.ArrayList;
import java.util.List;

public class RecordDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "AudioRecorder";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "Record";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_TITLE = "Title";
    private static final String COLUMN_FILE_PATH = "FilePath";
    private static final String COLUMN_SIZE = "Size";
    private static final String COLUMN_DATE_TIME = "DateTime";
    /**
     * The literal column name is what existing tables hold, so changing the string would no longer
     * match tables already on disk.
     */
    private static final String COLUMN_DURATION = "Duaration";
    private static final String COLUMN_ADD_TO_FAVORITE = "AddToFavorite";

    /**
     * The declared order sets the cursor indexes 0 to 6: id, Title, FilePath, Duaration, Size,
     * DateTime, AddToFavorite. Duration sits before Size, so index 3 is the duration. IF NOT
     * EXISTS keeps the statement harmless if the table already exists.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS  " + TABLE_NAME + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_TITLE + " TEXT, "
            + COLUMN_FILE_PATH + " TEXT, "
            + COLUMN_DURATION + " LONG, "
            + COLUMN_SIZE + " TEXT, "
            + COLUMN_DATE_TIME + " LONG, "
            + COLUMN_ADD_TO_FAVORITE + " INTEGER)";
    public RecordDatabaseHelper(Context context) {
        // Passing only a name stores the file under the app's default database directory, and
        // onCreate runs on the first open.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The id comes from AUTOINCREMENT, DateTime is the insert time in milliseconds, and every new
     * row starts unfavorited.
     */
    public void addRecord(String title,String filePath,long duration,String size){
        AppLogger.trace("xxxxxx","addRecord 1");

        SQLiteDatabase db= this.getWritableDatabase();
        ContentValues value=new ContentValues();
        value.put(COLUMN_TITLE,title);
        value.put(COLUMN_FILE_PATH,filePath);
        value.put(COLUMN_DURATION,duration);
        value.put(COLUMN_SIZE,size);
        value.put(COLUMN_DATE_TIME,System.currentTimeMillis());
        value.put(COLUMN_ADD_TO_FAVORITE,0);
        db.insert(TABLE_NAME,null,value);
        db.close();
    }

    public void deleteRecord(int id){
        SQLiteDatabase db= this.getWritableDatabase();
        // The int id is concatenated into the WHERE clause, and an id with no row deletes nothing.
        db.delete(TABLE_NAME, COLUMN_ID + " = " + id, null);
    }

    public List<Record> getAllRecords(){
        List<Record> list = new ArrayList<Record>();
        SQLiteDatabase db=this.getReadableDatabase();
        Cursor cursor=db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        // moveToFirst returns false on an empty table, so the result is an empty list.
        if(cursor.moveToFirst()){
            do {
                Record record = new Record();
                record.setId(cursor.getInt(0));
                record.setTitle(cursor.getString(1));
                record.setFilePath(cursor.getString(2));
                record.setDuration(cursor.getLong(3));
                record.setSize(cursor.getString(4));
                record.setDateTime(cursor.getLong(5));
                record.setAddFavorite(cursor.getInt(6));
                list.add(record);
            } while (cursor.moveToNext());
        }
        cursor.close() ;
        db.close();

        return list;
    }

    /**
     * Reads every row and filters in Java, keeping only rows whose flag is exactly 1.
     */
    public List<Record> getFavoriteRecords(){
        List<Record> list = new ArrayList<Record>();
        SQLiteDatabase db=this.getReadableDatabase();
        Cursor cursor=db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        if(cursor.moveToFirst()){
            do {
                Record record = new Record();
                record.setId(cursor.getInt(0));
                record.setTitle(cursor.getString(1));
                record.setFilePath(cursor.getString(2));
                record.setDuration(cursor.getLong(3));
                record.setSize(cursor.getString(4));
                record.setDateTime(cursor.getLong(5));
                record.setAddFavorite(cursor.getInt(6));
                if(cursor.getInt(6) == 1){
                    list.add(record);
                }

            } while (cursor.moveToNext());
        }
        cursor.close() ;
        db.close();

        return list;
    }

    /**
     * Sets the flag to 1. An unknown id updates no rows.
     */
    public void addToFavorite(int id){
        SQLiteDatabase db= this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ADD_TO_FAVORITE, 1);
        db.update(TABLE_NAME, cv, COLUMN_ID + " = " + id, null);
    }

    public void removeFromFavorite(int id){
        SQLiteDatabase db= this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ADD_TO_FAVORITE, 0);
        db.update(TABLE_NAME, cv, COLUMN_ID + " = " + id, null);
    }

    /**
     * Changes only the stored title; the audio file on disk is not renamed here.
     */
    public void updateTitle(String newTitle, int id){
        SQLiteDatabase db= this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_TITLE, newTitle);
        db.update(TABLE_NAME, cv, COLUMN_ID + " = " + id, null);
    }
    /**
     * Changes only the stored path and does not move the file.
     */
    public void updateFilePath(String newFilePath, int id){
        SQLiteDatabase db= this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_FILE_PATH, newFilePath);
        db.update(TABLE_NAME, cv, COLUMN_ID + " = " + id, null);
        Log.d("dbdebug","2");
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * The schema has only version 1, so there is nothing to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
