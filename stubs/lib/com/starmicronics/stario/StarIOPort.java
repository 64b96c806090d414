// Stand-in for the StarIO printer SDK (com.starmicronics.stario, not served by a registry): a printer
// port. There is one port per name, as there is one printer per address; it keeps every byte written
// to it and reports the status its printer is set to. Port names are "BT:…", "TCP:…" or "USB:…".
package com.starmicronics.stario;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class StarIOPort {

	private static final Map<String, StarIOPort> PORTS = new HashMap<>();

	/** What the printer reports. */
	public final StarPrinterStatus status = new StarPrinterStatus();
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	private boolean open;

	public static synchronized StarIOPort getPort(String portName, String portSettings, int timeoutMillis)
			throws StarIOPortException {
		if (portName == null || !portName.matches("(BT|TCP|USB):.+")) {
			throw new StarIOPortException("no printer at port " + portName);
		}
		StarIOPort port = PORTS.get(portName);
		if (port == null) {
			port = new StarIOPort();
			PORTS.put(portName, port);
		}
		if (port.open) {
			throw new StarIOPortException("port " + portName + " is in use");
		}
		port.open = true;
		return port;
	}

	public static synchronized void releasePort(StarIOPort port) throws StarIOPortException {
		port.open = false;
	}

	public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
		return copyOfStatus();
	}

	public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
		return copyOfStatus();
	}

	public void writePort(byte[] data, int offset, int size) throws StarIOPortException {
		if (!open) {
			throw new StarIOPortException("port is released");
		}
		written.write(data, offset, size);
	}

	/** Every byte written to this printer so far. */
	public byte[] getWritten() {
		return written.toByteArray();
	}

	private StarPrinterStatus copyOfStatus() throws StarIOPortException {
		if (!open) {
			throw new StarIOPortException("port is released");
		}
		StarPrinterStatus s = new StarPrinterStatus();
		s.offline = status.offline;
		s.coverOpen = status.coverOpen;
		s.receiptPaperEmpty = status.receiptPaperEmpty;
		return s;
	}
}
