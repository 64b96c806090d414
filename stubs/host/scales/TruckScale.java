// Stands in for a Bösch/Jabo truck scale on Bluetooth: it answers each weight poll ("XN" CR) with a weight line.
package scales;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class TruckScale extends BluetoothScale {
    public static final String ADDRESS = "00:12:6F:4A:00:01";

    private TruckScale() {
        super(ADDRESS, "JABO truck scale");
    }

    /** A truck scale paired with the phone, empty. */
    public static TruckScale install() {
        TruckScale scale = new TruckScale();
        scale.pair();
        return scale;
    }

    @Override
    protected void serve(BluetoothSocket socket, InputStream fromPhone, OutputStream toPhone)
            throws IOException, InterruptedException {
        StringBuilder command = new StringBuilder();
        while (isOn() && socket.isConnected()) {
            if (fromPhone.available() == 0) {
                Thread.sleep(10);
                continue;
            }
            int c = fromPhone.read();
            if (c != '\r') {
                command.append((char) c);
            } else if ("XN".contentEquals(command)) {
                command.setLength(0);
                toPhone.write(String.format(Locale.ROOT, "%9.0f kg\r\n", weight).getBytes(StandardCharsets.US_ASCII));
                toPhone.flush();
            } else {
                command.setLength(0);
            }
        }
    }
}
