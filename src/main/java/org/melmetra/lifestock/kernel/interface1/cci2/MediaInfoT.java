package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * Light version of MediaT (without blob content)
 */
public interface MediaInfoT {

    String getMediaId();

    String getMimeType();

    String getName();

    enum Member {
        mediaId,
        mimeType,
        name;
    }
}
