/*
 * Shows a barcode value under a label, shortening long values, and forwards scanned codes of one
 * barcode type to a listener. The owner gets a scan hook from getBarcodeListener and registers it
 * elsewhere. Each scan whose type equals the type given at construction passes its raw code to the
 * OnBarcodeChangedListener set through setOnBarcodeChangedListener.
 */
package ch.torsatec.mdc.reporting.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.torsatec.mdc.common.widget.MdcTextView;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.barcode.BarcodeItem;
import ch.torsatec.mdc.reporting.position.PositionDetailController;

public class Barcode extends LinearLayout {

    private static final String TAG = Barcode.class.getSimpleName();

    private final MdcTextView text;
    private final TextView label;
    /**
     * The sign picks the end of the value that setText keeps; null means no shortening.
     */
    private final Integer maxLen;
    private final BarcodeItem.BarcodeType barcodeType;
    private OnBarcodeChangedListener listener;

    public interface OnBarcodeChangedListener {
        void onBarcodeChanged(Object newValue);
    }

    public Barcode(Context context, BarcodeItem.BarcodeType barcodeTyp, Integer maxLen) {
        super(context);
        LayoutInflater li =(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.fld_clickable_text_with_label, this, true);
        text = (MdcTextView)findViewById(R.id.text);
        // Starts read-only until setText sets the state.
        text.setReadOnly(true);
        label = (TextView)findViewById(R.id.label);
        this.maxLen = maxLen;
        this.barcodeType = barcodeTyp;
    }

    public void setLabel(String value) {
        label.setText(value + ":");
    }

    public void setText(String value, boolean readOnly) {
        text.setReadOnly(readOnly);
        // Values of at most |maxLen| characters are shown whole. With maxLen 4, "ABCDEFG" becomes
        // "ABCD..". With maxLen -4, the cut starts at 7 - 4 = 3 and the result is "..DEFG". A
        // maxLen of 0 shows only "..".
        if (maxLen == null || value == null || Math.abs(maxLen) >= value.length()) {
            text.setText(value);
        } else if (maxLen > 0) {
            text.setText(value.subSequence(0, maxLen) + "..");
        } else {
            text.setText(".." + value.subSequence(value.length() + maxLen, value.length()));
        }
    }

    /**
     * Unlike the String overload, adds no trailing colon.
     */
    public void setLabel(int resourceId) {
        label.setText(getContext().getResources().getString(resourceId));
    }

    public void setOnBarcodeChangedListener(OnBarcodeChangedListener listener) {
        this.listener = listener;
    }

    public boolean isReadOnly() {
        return text.isReadOnly();
    }

    public PositionDetailController.BarcodeListener getBarcodeListener() {
        // Each call makes a new hook. listener is read at scan time, so it may be set after the
        // hook is registered.
        return new PositionDetailController.BarcodeListener() {
            @Override
            public void barcodeRead(BarcodeItem item) {
                if (item.barcodeType.equals(barcodeType) && listener != null) {
                    listener.onBarcodeChanged(item.rawCode);
                }
            }
        };
    }

}
