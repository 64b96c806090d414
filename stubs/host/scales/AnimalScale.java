// Stands in for a PKSA animal scale on Bluetooth: it streams LF-terminated weight lines, steady or swaying.
package scales;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class AnimalScale extends BluetoothScale {
    public static final String ADDRESS = "00:12:6F:4A:00:02";
    /** Lines per second. */
    public static final int RATE = 10;

    private volatile double sway;

    private AnimalScale() {
        super(ADDRESS, "PKSA animal scale");
    }

    /** An animal scale paired with the phone, empty. */
    public static AnimalScale install() {
        AnimalScale scale = new AnimalScale();
        scale.pair();
        return scale;
    }

    /** The animal stands still: the lines show the weight. */
    @Override
    public void weigh(double kg) {
        weight = kg;
        sway = 0;
    }

    /** The animal moves: the lines swing by kg about the weight. */
    public void sway(double kg) {
        sway = kg;
    }

    @Override
    protected void serve(BluetoothSocket socket, InputStream fromPhone, OutputStream toPhone)
            throws IOException, InterruptedException {
        for (int i = 0; isOn() && socket.isConnected(); i++) {
            double w = weight + (i % 2 == 0 ? sway : -sway);
            toPhone.write(String.format(Locale.ROOT, "%6.0f kg\r\n", w).getBytes(StandardCharsets.US_ASCII));
            toPhone.flush();
            Thread.sleep(1000 / RATE);
        }
    }
}
