/*
 * Polls a scale over an already connected Bluetooth socket in the background and reports readings
 * and connection problems through publishProgress. Each pass writes the request command, waits up
 * to 500 ms for a read that runs on a separate pool thread, and collects bytes up to a carriage
 * return into a weight string. Each progress value starts with a status code (STATUS_OK,
 * STATUS_TIMEOUT or STATUS_EXCEPTION), and for STATUS_OK the weight text follows it. The loop
 * never ends by itself; it only stops through the return paths that call cancel.
 */
package ch.torsatec.mdc.reporting.scale.trucks;

import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class JaboReadWeightTask extends AsyncTask<BluetoothSocket, Object, Void> {
    private static final String TAG = "JaboReadWeightTask";
    public static int STATUS_TIMEOUT = 1;
    public static int STATUS_EXCEPTION = 2;
    public static int STATUS_OK = 0;

    private final String deviceAddress;
    private final String deviceName;

    private BluetoothSocket socket;

    private static byte CR = 13;

    /**
     * The request is 'X', 'N' and a carriage return, written once on every pass, including passes
     * that follow a timeout.
     */
    private byte[] requestCommand = new byte[]{'X', 'N', CR};

    InputStream in;
    OutputStream out;

    public JaboReadWeightTask(String address, String name) {
        this.deviceAddress = address;
        this.deviceName = name;
    }

    public String getDeviceAddress() {
        return this.deviceAddress;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    @Override
    protected Void doInBackground(final BluetoothSocket... sockets) {
        socket = sockets[0];

        // open input stream now
        try {
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (IOException e) {
            Log.e(TAG, "could not open socket", e);
            cancel();
            return null;
        }

        int i = 0;
        StringBuilder weight = new StringBuilder();

        ExecutorService pool = Executors.newCachedThreadPool();

        byte buffer[] = new byte[1024];
        // The blocking read runs on a pool thread so that future.get can stop waiting after a
        // timeout.
        final Callable<Integer> read = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return in.read(buffer);
            }
        };

        int fails = 0;
        Future<Integer> future = null;

        while (true) {
            try {
                out.write(requestCommand);
            } catch (Exception e) {
                Log.d(TAG, "Exception while write", e);
                publishProgress(STATUS_EXCEPTION);
                cancel();
                return null;
            }
            // A read still pending after a timeout is awaited again rather than resubmitted, so
            // only one read fills the buffer at a time.
            if (future == null || future.isDone()) {
                future = pool.submit(read);
            }
            int bytesRead;
            try {
                bytesRead = future.get(500, TimeUnit.MILLISECONDS);
                // A successful read resets the counter, so only consecutive read exceptions count
                // toward the limit.
                fails = 0;
            } catch (TimeoutException e) {
                // keep the pending read; it is awaited again on the next pass
                // check if connected
                if (!sockets[0].isConnected()) {
                    Log.d(TAG, "socket disconnected");
                    publishProgress(STATUS_EXCEPTION);
                    cancel();
                    return null;
                }
                // otherwise continue
                publishProgress(STATUS_TIMEOUT);
                continue;
            } catch (InterruptedException e) {
                Log.d(TAG, "interrupted exception");
                publishProgress(STATUS_EXCEPTION);
                cancel();
                return null;
            } catch (ExecutionException e) {
                Log.d(TAG, "read exception");
                fails++;
                // The sixth consecutive read exception ends the task; between earlier ones the
                // loop pauses for 2 seconds.
                if (fails > 5) {
                    publishProgress(STATUS_EXCEPTION);
                    cancel();
                    return null;
                }
                try {
                    // wait for 2 seconds
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                }
                continue;
            }
            // collect characters until the carriage return ends the weight
            for (i = 0; i < bytesRead; i++) {
                if (buffer[i] == CR) {
                    publishProgress(STATUS_OK, weight.toString());
                    weight.setLength(0);
                    break;
                } else {
                    weight.append((char)buffer[i]);
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Synchronized; the socket is closed only once because it is nulled afterwards, and
     * cancel(true) then also interrupts the background thread.
     */
    public synchronized void cancel() {
        if (socket != null) {
            try {
                socket.close();
                Log.d(TAG, "socket closed");
                socket = null;
            } catch (IOException e) {
                Log.e(TAG, "close socket failed", e);
            }
        }
        super.cancel(true);
    }
}
