/*
 * Extends the platform AlertDialog.Builder so its title, icon and message sit in custom inflated
 * layouts instead of the default ones. The constructor inflates both layouts and installs them,
 * and the overridden setters write straight into those views instead of the builder's fields. show
 * styles whichever buttons exist after the dialog has been created.
 */
package ch.torsatec.mdc.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ch.torsatec.mdc.common.R;

/**
 * Wrapper to edit a AlertDialog.Builder
 * 
 */
public class MdcAlertDialogBuilder extends AlertDialog.Builder {

    /**
     * Kept to reach resources when styling buttons in show.
     */
    private final Context mContext;
    /**
     * Views inside the inflated title and message layouts. Every title, icon and message setter
     * writes into these, so they must exist before any setter runs.
     */
    private TextView mTitle;
    private ImageView mIcon;
    private TextView mMessage;

    public MdcAlertDialogBuilder(Context context) {
        super(context);
        mContext = context;

        // Inflate and set the title layout for the dialog
        // Pass null as the parent view
        View titleView = View.inflate(mContext, R.layout.alert_dialog_title, null);
        mTitle = ((TextView) titleView.findViewById(R.id.alertTitle));
        mIcon = ((ImageView) titleView.findViewById(R.id.icon));
        // Installing the inflated view as the custom title stops the builder from building its own
        // title area. This is why the title and icon setters below bypass super.
        setCustomTitle(titleView);

        // Inflate and set the message layout for the dialog
        // Pass null as the parent view to make the layout xml file
        // the root of the layout tree.
        View messageView = View.inflate(mContext, R.layout.alert_dialog_message, null);
        mMessage = ((TextView) messageView.findViewById(R.id.message));
        // The message layout becomes the dialog's content view, so setView called later by a
        // caller would replace it and setMessage would no longer show.
        setView(messageView);
    }

    @Override
    public MdcAlertDialogBuilder setTitle(int titleId) {
        // Each setter writes to the view at once and returns this, typed as this class, so calls
        // can still be chained.
        mTitle.setText(titleId);

        return this;
    }

    @Override
    public MdcAlertDialogBuilder setTitle(CharSequence s) {
        mTitle.setText(s);

        return this;
    }

    @Override
    public MdcAlertDialogBuilder setMessage(int resource) {
        mMessage.setText(resource);

        return this;
    }

    @Override
    public MdcAlertDialogBuilder setMessage(CharSequence message) {
        mMessage.setText(message);

        return this;
    }



    @Override
    public MdcAlertDialogBuilder setIcon(int resource) {
        mIcon.setImageResource(resource);

        return this;
    }

    @Override
    public MdcAlertDialogBuilder setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);

        return this;
    }



    /**
     * Buttons exist only after the builder has created and shown the dialog, which is why styling
     * follows super.show. A button with no listener set returns null from getButton and is
     * skipped.
     */
    @Override
    public AlertDialog show() {
        // the builder creates the real dialog
        AlertDialog dialog = super.show();

        // fix button style and background
        Button buttonNeg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (buttonNeg != null) {
            buttonNeg.setTextAppearance(mContext, R.style.TextAppearance_Medium_Title);
            buttonNeg.setBackgroundResource(R.drawable.area_header_background);
        }

        Button buttonPos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (buttonPos != null) {
            buttonPos.setTextAppearance(mContext, R.style.TextAppearance_Medium_Title);
            buttonPos.setBackgroundResource(R.drawable.area_header_background);
        }

        Button buttonNeut = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (buttonNeut != null) {
            buttonNeut.setTextAppearance(mContext, R.style.TextAppearance_Medium_Title);
            buttonNeut.setBackgroundResource(R.drawable.area_header_background);
        }

        // The dialog is returned after styling, so a caller gets it already restyled.
        return dialog;
    }


}
