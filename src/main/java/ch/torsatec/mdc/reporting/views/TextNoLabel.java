/*
 * Wraps an MdcEditText with an optional unit text and no label, passing focus priority, change
 * listener, input mask and input pattern straight through to it. setText also switches the field
 * between editable and read-only and aligns it accordingly.
 */
package ch.torsatec.mdc.reporting.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.torsatec.mdc.common.widget.MdcEditText;
import ch.torsatec.mdc.reporting.R;

public class TextNoLabel extends LinearLayout {

    private final MdcEditText text;
    private final TextView uom;

    public TextNoLabel(Context context){
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fld_text_no_label,this,true);
        text = (MdcEditText) findViewById(R.id.text);
        uom = (TextView) findViewById(R.id.uom);
    }

    public void setFocusPrio(int prio){
        text.setFocusPriority(prio);
    }

    public void setOnTextChangedListener(MdcEditText.OnTextChangedListener listener){
        text.setOnTextChangedListener(listener);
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
     * Read-only text is left-aligned and editable text right-aligned. The new text is applied only
     * while the field lacks app focus, so a value the user is typing is not overwritten by a
     * refresh.
     */
    public void setText(String text, boolean readonly){
        this.text.setReadOnly(readonly);
        this.text.setGravity(readonly?Gravity.LEFT:Gravity.RIGHT);
        if(!this.text.hasAppFocus())
            this.text.setText(text);
    }

    public void setInputPattern(String inputPattern){
        text.setInputPattern(inputPattern);
    }

    public void setInputMask(String inputMask){
        text.setInputMask(inputMask);
    }

}
