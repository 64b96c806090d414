/*
 * The screen shown while a multiscan runs. It forwards every key press, with its key code, as a
 * broadcast for HandheldDriver, and it broadcasts the finished message exactly once, either when
 * OK is tapped or when the screen stops.
 */
package ch.torsatec.mdc.reporting.barcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

import ch.torsatec.mdc.reporting.R;

public class HandheldMultiscanActivity extends Activity {

    private static final String TAG = HandheldMultiscanActivity.class.getSimpleName();

    public static final String MSG_MULTISCAN_FINISHED = "ch.torsatec.mdc.Multiscan.end";
    public static final String MSG_KEY_PRESSED = "ch.torsatec.mdc.Multiscan.keypress";
    public static final String KEY_KEYCODE = "ch.torsatec.mdc.Multiscan.keycode";

    /**
     * Set once the finished broadcast has gone out, so OK followed by onStop does not report the
     * end twice.
     */
    private boolean finishedSent = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = getLayoutInflater().inflate(R.layout.multi_scan_dialog, null);
        setContentView(view);
        ImageButton btnOk = view.findViewById(R.id.btn_ok);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MSG_MULTISCAN_FINISHED);
                sendBroadcast(intent);
                finishedSent = true;
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Intent intent = new Intent(MSG_KEY_PRESSED);
        intent.putExtra(KEY_KEYCODE, keyCode);
        // The key is broadcast before the default handling, so HandheldDriver sees even keys the
        // activity itself consumes.
        sendBroadcast(intent);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        // Leaving the screen without OK still ends the multiscan. finish then closes it, so coming
        // back never resumes this session.
        if (!finishedSent) {
            sendBroadcast(new Intent(MSG_MULTISCAN_FINISHED));
            finishedSent = true;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
