// Stand-in for the barcode-reader app (package com.obsara.android.baracodamanager) installed beside the app: its
// bound service IObsaraReaderService and the Bluetooth reader behind it, which holds the codes that are fed to it.
// A trigger pull sends the next code live (onDataRead); an upload hands over all held codes in raw mode, framed as
// the app's UploadTool reads them (count query, records of type 0x32, end and closing frames).
package readers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.obsara.android.baracodamanager.IObsaraReaderService;
import com.obsara.android.baracodamanager.IObsaraReaderServiceCallback;
import com.obsara.android.baracodamanager.ReaderModel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BarcodeReaderApp extends IObsaraReaderService.Stub {
    public static final String PACKAGE = "com.obsara.android.baracodamanager";
    private static final byte[] COUNT = {(byte) 0xCE, 0, 2, 0, 0}, START = {(byte) 0xCE, 0, 2, 2, 0};

    /** The codes the reader holds, oldest first. */
    public final Deque<String> codes = new ConcurrentLinkedDeque<>();
    private final List<IObsaraReaderServiceCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile int state; // 0 disconnected, 2 connected
    private boolean autoConnect, rawMode;
    /** The reader the app connected to (its Bluetooth address). */
    public String device;

    /** Installs the app with its service (resolvable by the service's interface name, bindable) on the phone. */
    public static BarcodeReaderApp install(String... codes) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        pm.installPackage(info);
        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".ReaderService");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(IObsaraReaderService.class.getName()));
        BarcodeReaderApp reader = new BarcodeReaderApp();
        reader.codes.addAll(Arrays.asList(codes));
        Binder remote = new Binder() { // calls cross a binder as between two apps
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return reader.onTransact(code, data, reply, flags);
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IObsaraReaderService.class.getName()).setComponent(service), service, remote);
        return reader;
    }

    /** The user pulls the reader's trigger: the next held code is sent at once. */
    public void scan() throws RemoteException {
        String code = codes.poll();
        for (IObsaraReaderServiceCallback c : callbacks) c.onDataRead(1, code);
    }

    public boolean connect(String address) throws RemoteException {
        device = address;
        setState(2);
        return true;
    }

    public void disconnect() throws RemoteException {
        setState(0);
    }

    private void setState(int s) throws RemoteException {
        state = s;
        for (IObsaraReaderServiceCallback c : callbacks) c.onConnectionStateChanged(s);
    }

    public int getConnectionState() {
        return state;
    }

    public int getModel() {
        return ReaderModel.DUALRUNNERS;
    }

    public boolean getAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(boolean on) {
        autoConnect = on;
    }

    public void setApplicationAck(boolean on) {
    }

    public boolean getRawMode() {
        return rawMode;
    }

    public void setRawMode(boolean on) {
        rawMode = on;
    }

    /** Answers the upload frames; 0 is a done write, -1 one the reader can't take now. */
    public int rawWrite(byte[] data, int offset, int length) throws RemoteException {
        byte[] frame = Arrays.copyOfRange(data, offset, offset + length);
        if (!rawMode || state != 2) return -1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (Arrays.equals(frame, COUNT)) {
            int n = codes.size();
            out.write(COUNT, 0, 2);
            out.write(n == 0 ? 2 : 4);
            out.write(0);
            out.write(0);
            if (n > 0) // the count, then a status byte
                out.write(new byte[] {(byte) (n >> 8), (byte) n, 1, 0, 0, 0, 0}, 0, 7);
        } else if (Arrays.equals(frame, START)) {
            for (String code : codes) {
                out.write(0x32);
                out.write(code.length() >> 8);
                out.write(code.length());
                out.write(code.getBytes(), 0, code.length());
            }
            out.write(START, 0, 4);
            out.write(1);
        } else if (length == 6 && frame[0] == (byte) 0xCE && frame[3] == 4) { // closing: 1 = all taken
            if (frame[5] == 1) codes.clear();
            out.write(frame, 0, 5);
        }
        if (out.size() > 0) for (IObsaraReaderServiceCallback c : callbacks) c.onRawDataRead(out.toByteArray());
        return 0;
    }

    public void registerCallback(IObsaraReaderServiceCallback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(IObsaraReaderServiceCallback callback) {
        callbacks.removeIf(c -> c.asBinder() == callback.asBinder());
    }
}
