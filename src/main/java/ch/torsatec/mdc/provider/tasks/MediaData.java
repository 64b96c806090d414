/*
 * Immutable description of one media item, holding its name, content URI, MIME type, file name,
 * server id and a details flag; its identity is the URI alone.
 */
package ch.torsatec.mdc.provider.tasks;

import android.net.Uri;

public final class MediaData {


    private final Uri uri;
    private final String name;
    private final String mimeType;
    private final String fileName;
    private final String serverId;
    private final boolean isDetails;

    public MediaData(String name,Uri uri, String mimeType, String fileName,String serverId,boolean isDetails) {
        this.name=name;
        this.mimeType = mimeType;
        this.fileName = fileName;
        this.uri = uri;
        this.serverId = serverId;
        this.isDetails=isDetails;
    }
    /**
     * The shorter constructor sets isDetails to false.
     */
    public MediaData(String name,Uri uri, String mimeType, String fileName,String serverId) {
        this(name,uri,mimeType,fileName, serverId,false);
    }

     public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFileName() {
        return fileName;
    }

    public String getServerId() {
        return serverId;
    }

    public boolean isDetails() {
        return isDetails;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        // equals and hashCode use only the URI, so two entries with the same URI but different
        // names or files count as one set element or map key; uri must not be null.
        return o instanceof MediaData && ((MediaData) o).uri.equals(uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
