package ch.torsatec.mdc.reporting.scale;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The phone's broadcast of an intent on a content Uri matches receivers by the Uri's MIME type, which it asks
 * the provider for (ContextImpl.sendBroadcast: resolveTypeIfNeeded); Robolectric matches an explicit type only.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class TypedBroadcasts extends ShadowContextImpl {
    @RealObject
    private Context context;

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        if (intent.getType() == null && intent.getData() != null && "content".equals(intent.getData().getScheme())) {
            intent = new Intent(intent).setDataAndType(intent.getData(), context.getContentResolver().getType(intent.getData()));
        }
        super.sendBroadcast(intent);
    }
}
