/*
 * Keeps the same "Record" table plus a DocumentTree column, at version 2, in a database file under
 * external storage rather than the app's private directory. getInstance hands out one shared
 * instance built on the application context. getAllRecords also acts as cleanup. For each row it
 * checks that the audio file still exists, through the Storage Access Framework tree when a
 * DocumentTree URI is stored and through the plain file path otherwise. It deletes rows whose file
 * is gone, and deletes both file and row once the recording is older than the "TimeDeleteFile1"
 * preference in days. onUpgrade adds the DocumentTree column to version-1 tables.
 */
package com.example.vutha.audiorecord.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.text.format.DateUtils;
import android.util.Log;

import com.example.vutha.audiorecord.model.Record;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageRecordDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "AudioRecorder";
    private static final int DATABASE_VERSION = 2;
    private static final String TABLE_NAME = "Record";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_TITLE = "Title";
    private static final String COLUMN_FILE_PATH = "FilePath";
    private static final String COLUMN_SIZE = "Size";
    private static final String COLUMN_DATE_TIME = "DateTime";
    private static final String COLUMN_DURATION = "Duaration";
    private static final String COLUMN_ADD_TO_FAVORITE = "AddToFavorite";
    private static final String COLUMN_DOCUMENT_TREE = "DocumentTree";
    /**
     * The trailing semicolon makes this suffix usable only in the ALTER TABLE statement in
     * onUpgrade, not inside CREATE_TABLE_SQL.
     */
    private static final String TEXT_COLUMN_SUFFIX = " TEXT ;";
    /**
     * Same column order as version 1, with DocumentTree appended as cursor index 7. onUpgrade adds
     * it at the same position in older tables.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS  " + TABLE_NAME + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_TITLE + " TEXT, "
            + COLUMN_FILE_PATH + " TEXT, "
            + COLUMN_DURATION + " LONG, "
            + COLUMN_SIZE + " TEXT, "
            + COLUMN_DATE_TIME + " LONG, "
            + COLUMN_ADD_TO_FAVORITE + " INTEGER, "
            + COLUMN_DOCUMENT_TREE + " TEXT )";
    /**
     * Resolves to the directory "AudioRecorder/.db" relative to the external storage root. The
     * constructor then places a database file named AudioRecorder inside it.
     */
    public static final String DATABASE_PATH = DATABASE_NAME + File.separator+".db";

    private Context context;
    private static StorageRecordDatabase _instance = null;

    /**
     * synchronized so concurrent first calls cannot build two instances. The directory is created
     * on every call before the helper opens, since SQLite cannot create a file inside a missing
     * directory.
     */
    public static synchronized StorageRecordDatabase getInstance(Context context) {
        File recordDir = new File( Environment.getExternalStorageDirectory()+ File.separator + DATABASE_PATH);
        if(!recordDir.exists()){
            recordDir.mkdirs();
        }

        if (_instance == null) {
            AppLogger.log("_instance == null");
            // The application context is kept rather than the caller's context, so the long-lived
            // singleton does not hold an Activity.
            _instance = new StorageRecordDatabase(context.getApplicationContext());
        }

        return _instance;
    }

    public StorageRecordDatabase(Context context) {
        // A full path as the name makes SQLiteOpenHelper open that absolute file. Calling this
        // public constructor directly skips the mkdirs in getInstance and creates a separate
        // instance.
        super(context, Environment.getExternalStorageDirectory()+File.separator + DATABASE_PATH+File.separator+DATABASE_NAME, null, DATABASE_VERSION);
        // getAllRecords needs this context for DocumentFile.fromTreeUri.
        this.context = context;
    }

    /**
     * documentTree is a tree URI string. A null or empty value makes getAllRecords check the plain
     * file path instead.
     */
    public void addRecord(String title,String filePath,long duration,String size,String documentTree){
        AppLogger.trace("xxxxxx","addRecord");

        SQLiteDatabase db= this.getWritableDatabase();
        ContentValues value=new ContentValues();
        value.put(COLUMN_TITLE,title);
        value.put(COLUMN_FILE_PATH,filePath);
        value.put(COLUMN_DURATION,duration);
        value.put(COLUMN_SIZE,size);
        value.put(COLUMN_DATE_TIME,System.currentTimeMillis());
        value.put(COLUMN_ADD_TO_FAVORITE,0);
        value.put(COLUMN_DOCUMENT_TREE,documentTree);
        db.insert(TABLE_NAME,null,value);
        db.close();
    }
    /**
     * Copies the record's id explicitly, so rows keep their ids. An id already present makes the
     * insert fail. DocumentTree is not set, so such rows read back with a null URI.
     */
    public void insertRecord(Record record){
        SQLiteDatabase db= this.getWritableDatabase();
        ContentValues value=new ContentValues();
        value.put(COLUMN_ID,record.getId());
        value.put(COLUMN_TITLE,record.getTitle());
        value.put(COLUMN_FILE_PATH,record.getFilePath());
        value.put(COLUMN_DURATION,record.getDuration());
        value.put(COLUMN_SIZE,record.getSize());
        value.put(COLUMN_DATE_TIME,record.getDateTime());
        value.put(COLUMN_ADD_TO_FAVORITE,record.getAddFavorite());
        db.insert(TABLE_NAME,null,value);
        db.close();
    }

    public void deleteRecord(int id){
        SQLiteDatabase db= this.getWritableDatabase();
        // Leaves the database open. getAllRecords calls this mid-iteration and closes the database
        // itself when the loop ends.
        db.delete(TABLE_NAME, COLUMN_ID + " = " + id, null);
    }

    public List<Record> getAllRecords(){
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
                // Index 7 is null for rows that existed before onUpgrade added the column and for
                // rows from insertRecord.
                record.setUriFile(cursor.getString(7));

                // Read once per row. Zero, the default, or any negative value turns off age-based
                // deletion. ageDays uses integer division, so a record 10.5 days old counts as 10.
                // With a limit of 10 it is kept, and it is deleted only once it reaches 11 whole
                // days.
                int timeDeleteFile1 = AppPreferences.getInstance().get("TimeDeleteFile1", Integer.class, 0);
                // age of the record in whole days
                int ageDays = (int) ((System.currentTimeMillis() - record.getDateTime()) / DateUtils.DAY_IN_MILLIS);

                // Three paths: a non-empty URI is looked up in the document tree first, while an
                // empty string and null both go straight to the plain file path.
                if(record.getUriFile()!=null){
                    if(!record.getUriFile().equals("")) {
                        Uri docTreeUri = Uri.parse(record.getUriFile());
                        DocumentFile tree = DocumentFile.fromTreeUri(context, docTreeUri);
                        // findFile searches the tree by display name, using the last segment of
                        // FilePath. It returns null when no child has that name.
                        DocumentFile documentFile = tree.findFile(new File(record.getFilePath()).getName());
                        Log.d("recdebug", record.getTitle() + " - " + record.getFilePath() + " - " + record.getUriFile());
                        // Not found in the tree, so the plain path is tried before the row is
                        // treated as orphaned.
                        if (documentFile == null) {
                            File recordFile = new File(record.getFilePath());
                            if (!recordFile.exists()) {
                                Log.d("recdebug", "file not exist other" + record.getTitle());
                                // The file is missing both in the tree and on disk, so the row is
                                // removed and left out of the result.
                                deleteRecord(record.getId());
                            } else {
                                if (timeDeleteFile1 > 0) {
                                    if (ageDays > timeDeleteFile1) {
                                        // Past the age limit, the file is deleted before its row,
                                        // and the record is left out of the list.
                                        recordFile.delete();
                                        deleteRecord(record.getId());
                                    } else {
                                        list.add(record);
                                    }
                                } else {
                                    list.add(record);
                                }
                            }
                        } else {
                            // Found in the tree, so existence and age are checked through
                            // DocumentFile rather than java.io.File.
                            if (!documentFile.exists()) {
                                Log.d("recdebug", "file not exist" + record.getTitle());
                                deleteRecord(record.getId());
                            } else {
                                Log.d("recdebug", "add " + record.getTitle());

                                if (timeDeleteFile1 > 0) {
                                    if (ageDays > timeDeleteFile1) {
                                        // Deleted through the document provider, because the file
                                        // was found through the tree URI.
                                        documentFile.delete();
                                        deleteRecord(record.getId());
                                    } else {
                                        list.add(record);
                                    }
                                } else {
                                    list.add(record);
                                }
                            }
                        }
                    }else{
                        // An empty URI string takes the same plain-file path as a null one.
                        File recordFile = new File(record.getFilePath());
                        if (!recordFile.exists()) {
                            Log.d("recdebug", "file not exist other" + record.getTitle());
                            deleteRecord(record.getId());
                        } else {
                            if (timeDeleteFile1 > 0) {
                                if (ageDays > timeDeleteFile1) {
                                    recordFile.delete();
                                    deleteRecord(record.getId());
                                } else {
                                    AppLogger.logWithTag("recdebug", "add bt " + record.getTitle());

                                    list.add(record);
                                }
                            } else {
                                AppLogger.logWithTag("recdebug", "add bt " + record.getTitle());

                                list.add(record);
                            }
                        }
                    }
                }else{
                    // A null URI, as for rows from before version 2, is checked against the plain
                    // file path only.
                    File recordFile = new File(record.getFilePath());
                    if(!recordFile.exists()){
                        deleteRecord(record.getId());
                    }else{
                        if (timeDeleteFile1 > 0) {
                            if (ageDays > timeDeleteFile1) {
                                recordFile.delete();
                                deleteRecord(record.getId());
                            } else {
                                list.add(record);
                            }
                        } else {
                            list.add(record);
                        }
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Closing here is followed by a reopen on the next call, since every method fetches the
        // database from the helper again.
        db.close();

        return list;
    }

    /**
     * Performs no existence or age checks, so it can return favorites whose files are gone.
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
                record.setUriFile(cursor.getString(7));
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

    /**
     * Sets the flag back to 0.
     */
    public void removeFromFavorite(int id){
        SQLiteDatabase db= this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ADD_TO_FAVORITE, 0);
        db.update(TABLE_NAME, cv, COLUMN_ID + " = " + id, null);
    }

    /**
     * Changes only the stored title, not the file name.
     */
    public void updateTitle(String newTitle, int id){
        SQLiteDatabase db= this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_TITLE, newTitle);
        db.update(TABLE_NAME, cv, COLUMN_ID + " = " + id, null);
    }
    /**
     * Changes only the stored path. The DocumentTree value is left as it was.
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

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only when opening a version-1 file at this path. Existing rows get null in the new
        // column.
        if (oldVersion < 2) {
            // upgrade from version 1
            Log.d("recdebug","update");
            // Produces "ALTER TABLE Record ADD COLUMN DocumentTree TEXT ;", appending the column
            // at index 7 to match onCreate.
            db.execSQL("ALTER TABLE " + TABLE_NAME
                    + " ADD COLUMN " + COLUMN_DOCUMENT_TREE
                    + TEXT_COLUMN_SUFFIX);

        }

    }
}
