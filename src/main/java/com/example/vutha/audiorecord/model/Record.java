/*
 * A plain data holder for one recording. Each getter returns its field as stored, and each setter
 * replaces it with no checks or conversion, so callers must keep the units and ranges named in the
 * class comment themselves.
 */
package com.example.vutha.audiorecord.model;

/**
 * One recording as the record stores keep it. duration is in milliseconds, dateTime in epoch
 * milliseconds, addFavorite is 0 or 1 and uriFile is a document tree URI or empty.
 */
public class Record {
    private int id;
    private String title;
    private String filePath;
    private long duration;
    /**
     * Size is kept as display text, not a byte count; the tests store values such as "2.00 Kb", so
     * it cannot be summed or compared as a number.
     */
    private String size;
    private long dateTime;
    private int addFavorite;
    private String uriFile;
    /**
     * Unlike the other fields, check is not described as stored; it starts false on every new
     * Record until setCheck changes it.
     */
    private boolean check;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public int getAddFavorite() {
        return addFavorite;
    }

    public void setAddFavorite(int addFavorite) {
        this.addFavorite = addFavorite;
    }

    public String getUriFile() {
        return uriFile;
    }

    public void setUriFile(String uriFile) {
        this.uriFile = uriFile;
    }

    public boolean getCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
