/*
 * Wraps an MdcEditText with a label and, depending on how it is built, a unit text, passing focus
 * priority, change listener, input mask and input pattern to the field. The constructor chooses
 * among three layouts. setText toggles read-only mode and alignment and leaves the text alone
 * while the user is focused on it.
 */
package ch.torsatec.mdc.reporting.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.torsatec.mdc.common.widget.MdcEditText;
import ch.torsatec.mdc.reporting.R;

public class TextWithLabel extends LinearLayout {

    private final MdcEditText text;
    private final TextView label;
    private final TextView uom;

    public TextWithLabel(Context context, boolean fullScreen){
        // Builds the variant without a unit view.
        this(context, false, fullScreen);
    }

    public TextWithLabel(Context context, boolean uom, boolean fullScreen){
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutId;
        // The fullScreen flag only matters when a unit view is requested; without one the same
        // layout is used in both modes, and the uom lookup below then depends on that layout
        // having such an id.
        if(uom){
            layoutId = fullScreen?R.layout.fullscreen_fld_text_with_label_and_uom:R.layout.fld_text_with_label_and_uom;
        }
        else {
            layoutId = R.layout.fld_text_with_label;
        }
        inflater.inflate(layoutId,this,true);
        text = (MdcEditText) findViewById(R.id.text);
        label = (TextView) findViewById(R.id.label);
        this.uom = (TextView) findViewById(R.id.uom);
    }

    public void setFocusPrio(int prio){
        text.setFocusPriority(prio);
    }

    public void setOnTextChangedListener(MdcEditText.OnTextChangedListener listener){
        text.setOnTextChangedListener(listener);
    }

    public void setLabel(String label){
        // A colon is appended to text labels; the resource overload below shows the string as
        // stored.
        this.label.setText(label+":");
    }

    public void setLabel(int resId) {
        label.setText(getContext().getResources().getString(resId));
    }

    public void setInputMask(String mask){
        text.setInputMask(mask);
    }

    public void setUom(String uom){
        if(uom!=null){
            this.uom.setVisibility(VISIBLE);
            this.uom.setText(uom);
        }
        else{
            this.uom.setVisibility(GONE);
        }
    }

    /**
     * Switches read-only mode, aligning read-only text left and editable text right. The text is
     * replaced only when the field has no app focus, so typing in progress is not overwritten.
     */
    public void setText(String string, boolean readonly){
        text.setReadOnly(readonly);
        text.setGravity(readonly?Gravity.LEFT:Gravity.RIGHT);
        if(!text.hasAppFocus())
            text.setText(string);
    }

    public void setInputPattern(String inputPattern){
        text.setInputPattern(inputPattern);
    }

}
