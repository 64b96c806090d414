/*
 * Read-only media item that holds the raw bytes beside the id, MIME type and name that MediaInfoT
 * also exposes.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface MediaT {

    byte[] getContent();

    String getMediaId();

    String getMimeType();

    String getName();

    enum Member {
        content,
        mediaId,
        mimeType,
        name;
    }
}
