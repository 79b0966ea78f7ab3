// Stands in for Google Drive's MetadataChangeSet, which no registry serves: the
// title and MIME type of a file or folder to be made. Built with new MetadataChangeSet.Builder().setTitle(title).setMimeType(mime).build().
package com.google.android.gms.drive;

public final class MetadataChangeSet {
    public static final class Builder {
        private String title;
        private String mimeType;

        public Builder() {
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title, mimeType);
        }
    }

    private final String title;
    private final String mimeType;

    private MetadataChangeSet(String title, String mimeType) {
        this.title = title;
        this.mimeType = mimeType;
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }
}
