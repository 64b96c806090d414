// Stand-in for the handheld scanner app (package ch.torsatec.mdc.handheld) on a handheld with a built-in scanner:
// it answers assertRunning with running, and each readSingle command (the app sends it on the scan key) with the
// next code fed to it (msgBarcode, with its symbology), or, when it has none, with a decode failure (msgError).
package readers;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;
import java.util.Deque;

import ch.torsatec.mdc.reporting.barcode.HandheldReaderConstants;
import ch.torsatec.mdc.reporting.barcode.HandheldReaderConstants.ErrorCode;
import ch.torsatec.mdc.reporting.barcode.HandheldReaderConstants.TypeCode;

public final class HandheldScannerApp extends BroadcastReceiver {
    private final Deque<Object[]> codes = new ArrayDeque<>();

    /** Installs the app on the phone; it runs from then on. */
    public static HandheldScannerApp install() {
        Application app = RuntimeEnvironment.getApplication();
        HandheldScannerApp scanner = new HandheldScannerApp();
        IntentFilter filter = new IntentFilter(HandheldReaderConstants.CMD_ASSERT_RUNNING);
        filter.addAction(HandheldReaderConstants.CMD_START_DECODE);
        app.registerReceiver(scanner, filter, Context.RECEIVER_EXPORTED);
        return scanner;
    }

    /** Codes the scanner will read next, in this order. */
    public HandheldScannerApp feed(TypeCode type, String... codes) {
        for (String code : codes) this.codes.add(new Object[] {type, code});
        return this;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (HandheldReaderConstants.CMD_ASSERT_RUNNING.equals(intent.getAction())) {
            context.sendBroadcast(new Intent(HandheldReaderConstants.MSG_SERVICE_RUNNING));
        } else if (codes.isEmpty()) {
            context.sendBroadcast(new Intent(HandheldReaderConstants.MSG_ERROR)
                    .putExtra(HandheldReaderConstants.EXTRA_ERRORCODE, ErrorCode.DECODE_FAILURE.ordinal()));
        } else {
            Object[] next = codes.poll();
            context.sendBroadcast(new Intent(HandheldReaderConstants.MSG_BARCODE)
                    .putExtra(HandheldReaderConstants.EXTRA_BARCODE, (String) next[1])
                    .putExtra(HandheldReaderConstants.EXTRA_TYPE, ((TypeCode) next[0]).ordinal()));
        }
    }
}
