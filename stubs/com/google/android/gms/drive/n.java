// Stands in for Google Drive's MetadataChangeSet (shrunk name n), which no registry serves: the
// title and MIME type of a file or folder to be made. Built with new n.a().d(title).c(mime).a().
package com.google.android.gms.drive;

public final class n {
    /** The builder. */
    public static final class a {
        private String title;
        private String mimeType;

        public a() {
        }

        /** Sets the title. */
        public a d(String title) {
            this.title = title;
            return this;
        }

        /** Sets the MIME type. */
        public a c(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /** Builds the change set. */
        public n a() {
            return new n(title, mimeType);
        }
    }

    private final String title;
    private final String mimeType;

    private n(String title, String mimeType) {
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
