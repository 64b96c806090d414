/*
 * Shows one message line from an inflated warning layout, set either as text or as a string
 * resource.
 */
package ch.torsatec.mdc.reporting.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.torsatec.mdc.reporting.R;

public class Warning extends LinearLayout {

    private final TextView message;
    
    public Warning(Context context){
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fld_warning, this,true);
        message = (TextView) findViewById(R.id.message);
        
        
    }
    
    public void setMessage(String msg){
        message.setText(msg);
    }

    public void setMessage(int resId) {
        message.setText(getContext().getResources().getString(resId));
    }
    
}
