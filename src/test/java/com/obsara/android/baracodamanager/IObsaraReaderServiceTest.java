/*
 * Checks that the reader service's calls and answers pass through a binder. A Stub answers with
 * fixed values and records each call as text. A plain Binder forwards every transaction to that
 * Stub, so asInterface returns a proxy and each call is marshalled through parcels. The test then
 * compares the answers and the recorded list, and it checks that a callback registered through the
 * proxy can be called back and unregistered.
 */
package com.obsara.android.baracodamanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reader service's calls cross a binder as they do between two apps: through Proxy and Stub. */
@RunWith(RobolectricTestRunner.class)
public class IObsaraReaderServiceTest {

    /**
     * Calls are appended in the order they arrive, so the final array comparison also checks the
     * order of the calls.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * Set only by registerCallback on the service side; unregisterCallback compares against it, so
     * registration has to come first.
     */
    IObsaraReaderServiceCallback callback;

    final IObsaraReaderService.Stub service = new IObsaraReaderService.Stub() {
        public boolean connect(String address) { calls.add("connect " + address); return true; }
        public void disconnect() { calls.add("disconnect"); }
        public int getConnectionState() { return 2; }
        public int getModel() { return ReaderModel.ORKAN; }
        public boolean getAutoConnect() { return true; }
        public void setAutoConnect(boolean autoConnect) { calls.add("autoConnect " + autoConnect); }
        public void setApplicationAck(boolean applicationAck) { calls.add("ack " + applicationAck); }
        public boolean getRawMode() { return false; }
        public void setRawMode(boolean rawMode) { calls.add("raw " + rawMode); }
        // Records only the byte at the offset and returns the length: {7, 8, 9} with offset 1 and
        // length 2 records "write 8" and returns 2.
        public int rawWrite(byte[] data, int offset, int length) { calls.add("write " + data[offset]); return length; }
        public void registerCallback(IObsaraReaderServiceCallback c) { callback = c; }
        // Compares binders rather than objects, so the callback passed in again through the binder
        // still matches the one that was registered.
        public void unregisterCallback(IObsaraReaderServiceCallback c) { calls.add("unregister " + (c.asBinder() == callback.asBinder())); }
    };

    @Test
    public void callsAndAnswersCrossTheBinder() throws RemoteException {
        // A plain Binder has no local interface of the service's type, so asInterface wraps it in
        // a proxy; the next assertion checks that.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.onTransact(code, data, reply, flags);
            }
        };
        IObsaraReaderService reader = IObsaraReaderService.Stub.asInterface(remote);
        assertFalse(reader instanceof IObsaraReaderService.Stub);

        assertTrue(reader.connect("00:11:22:33:44:55"));
        reader.setAutoConnect(false);
        reader.setApplicationAck(true);
        reader.setRawMode(true);
        assertEquals(2, reader.rawWrite(new byte[] {7, 8, 9}, 1, 2));
        assertEquals(2, reader.getConnectionState());
        assertEquals(ReaderModel.ORKAN, reader.getModel());
        assertTrue(reader.getAutoConnect());
        assertFalse(reader.getRawMode());
        final String[] read = new String[1];
        IObsaraReaderServiceCallback.Stub mine = new IObsaraReaderServiceCallback.Stub() {
            public void onDataRead(int type, String data) { read[0] = data; }
            public void onApplicationAckChanged() {}
            public void onAutoConnectChanged() {}
            public void onConnectionStateChanged(int state) {}
            public void onDataReadWithApplicationAck(int type, int appack, String data) {}
            public void onImageRead(byte[] data) {}
            public void onPrefixChanged() {}
            public void onRawDataRead(byte[] data) {}
            public void onRawModeChanged() {}
            public void onReaderChanged() {}
            public void onSeparatorChanged() {}
            public void onSuffixChanged() {}
        };
        reader.registerCallback(mine);
        // Calls the callback from the service side as the service would; the call reaches mine and
        // sets read[0].
        callback.onDataRead(1, "4012345678901");
        reader.unregisterCallback(mine);
        reader.disconnect();

        assertEquals("4012345678901", read[0]);
        // Getters record nothing, so only connect, the setters, rawWrite, unregisterCallback and
        // disconnect appear, in the order they were called.
        assertArrayEquals(new String[] {"connect 00:11:22:33:44:55", "autoConnect false", "ack true", "raw true",
                "write 8", "unregister true", "disconnect"}, calls.toArray());
    }
}
