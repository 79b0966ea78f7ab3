/*
 * Deletes recordings older than a given number of days and removes database rows whose audio file
 * no longer exists. onCreate loads every record from StorageRecordDatabase once, and each intent
 * supplies the day limit as "checktime". A record with a non-empty uri string is looked up by file
 * name inside that document tree; otherwise its filePath is used as a plain file.
 */
package com.example.vutha.audiorecord.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.provider.DocumentFile;
import android.text.format.DateUtils;

import com.example.vutha.audiorecord.model.Record;
import com.example.vutha.audiorecord.utils.StorageRecordDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteService extends IntentService {

    private StorageRecordDatabase database;
    /**
     * Filled only in onCreate, so records added later are not seen by further intents handled by
     * the same service instance.
     */
    private List<Record> records = new ArrayList<>();
    private int checkDays = 0;

    public DeleteService() {
        super("Delete");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        database = StorageRecordDatabase.getInstance(this);
        records.clear();
        records.addAll(database.getAllRecords());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A missing extra gives 0, so any record at least one whole day old is deleted.
        checkDays = intent.getIntExtra("checktime", 0);
        deleteExpiredRecords();
    }

    private void deleteExpiredRecords() {
        for (Record record : records) {
            // Age of the record in days
            int ageDays = (int) ((System.currentTimeMillis() - record.getDateTime()) / DateUtils.DAY_IN_MILLIS);
            // ageDays truncates toward zero, so a record 47 hours old counts as 1 day. A null or
            // empty uri string selects the plain-file branches below.
            if (record.getUriFile() != null) {
                if (!record.getUriFile().equals("")) {

                    // The record file is matched only by the name part of filePath inside the
                    // parsed tree, not by its full path.
                    Uri rootFolder = Uri.parse(record.getUriFile());
                    DocumentFile tree = DocumentFile.fromTreeUri(this, rootFolder);
                    File recordFile = new File(record.getFilePath());
                    DocumentFile file = tree.findFile(recordFile.getName());
                    if (file != null && file.exists()) {
                        // The comparison is strict: with checkDays 7, a record aged 7 days stays
                        // and one aged 8 days is deleted.
                        if (ageDays > checkDays) {
                            file.delete();
                            database.deleteRecord(record.getId());
                        }

                    } else {
                        // The file is already gone, so the row is dropped whatever its age.
                        database.deleteRecord(record.getId());
                    }
                } else {
                    File file = new File(record.getFilePath());
                    if (file.exists()) {
                        if (ageDays > checkDays) {
                            file.delete();
                            database.deleteRecord(record.getId());
                        }

                    } else {
                        database.deleteRecord(record.getId());
                    }
                }
            } else {
                File file = new File(record.getFilePath());
                if (file.exists()) {
                    if (ageDays > checkDays) {
                        file.delete();
                        database.deleteRecord(record.getId());
                    }

                } else {
                    database.deleteRecord(record.getId());
                }
            }
        }
        // Ends the service once the single pass over the snapshot is done.
        stopSelf();
    }

}
