package org.melmetra.lifestock.kernel.interface1.jmi1;

public final class PutMediaParams$_CC {

    // Bridges the cci2 getMedia() to the covariant jmi1 override
    public static org.melmetra.lifestock.kernel.interface1.cci2.MediaT $default$getMedia(
        org.melmetra.lifestock.kernel.interface1.jmi1.PutMediaParams _this
    ) {
        return _this.getMedia();
    }

}
