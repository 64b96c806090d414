/*
 * Collects a product name, an optional serial number and an optional comment, and returns them to
 * the calling activity as a result intent. The contract type name from the starting intent is
 * passed on to the comment editor, which is launched with EDIT_COMMENT; its result fills the
 * comment field and view. The ok button is enabled only while the name field is non-empty, and
 * this is rechecked after each edit. Cancel returns RESULT_CANCELED with no data.
 */
package ch.torsatec.mdc.reporting.contract;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.widget.MdcTextView;
import ch.torsatec.mdc.reporting.EditCommentActivity;
import ch.torsatec.mdc.reporting.R;

public class CreateProductActivity extends Activity {

	public static final String PRODUCT_NAME_KEY = "orderName";
	
	public static final String PRODUCT_SERIALNUMBER_KEY = "serialNumber";

	public static final String PRODUCT_COMMENT_KEY = "comment";
	
	public static final String CONTRACT_TYPE_NAME_KEY = "contractTypeName";
	
	/**
	 * Request code for the comment editor, matched again in onActivityResult.
	 */
	private static final int EDIT_COMMENT = 2;

	EditText nameView;
	EditText serialNumberView;
	MdcTextView commentView;
	ImageButton okButton;

	/**
	 * Stays null until the comment editor returns a result; it is sent back to the editor so
	 * editing resumes from the current text.
	 */
	String comment = null;
	
	String contractTypeName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(Preferences.getScreenOrientation(this));
		setContentView(R.layout.create_product);

		if (getIntent() != null) {
			contractTypeName  = getIntent().getStringExtra(CONTRACT_TYPE_NAME_KEY);
		
		}
		
		// name input; the ok button is only enabled while a name is entered
		nameView = (EditText) findViewById(R.id.product_name);
		nameView.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				okButton.setEnabled(okEnabled());
			}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before,
					int count) {
			}
		});
		
		serialNumberView = (EditText) findViewById(R.id.product_serialnumber);
		
		commentView = (MdcTextView) findViewById(R.id.comment);
		commentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				Intent i = new Intent();
				i.setClass(CreateProductActivity.this, EditCommentActivity.class);
				i.putExtra("contractType", contractTypeName);
				if (comment != null) {
					i.putExtra("comment", comment);
				}
				startActivityForResult(i, EDIT_COMMENT);
			}});

		
		// ok button
		okButton = (ImageButton) findViewById(R.id.ok_button);
		// Sets the initial state, because the text watcher only reacts to later edits; an empty
		// name field starts disabled.
		okButton.setEnabled(okEnabled());
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Rechecked on click so that a result is never returned without a name.
				if (okEnabled()) {
					Intent i = new Intent();
					i.putExtra(PRODUCT_COMMENT_KEY, comment);
					i.putExtra(PRODUCT_NAME_KEY, nameView.getText().toString());
					// An empty serial number is sent as null rather than as an empty string.
					i.putExtra(PRODUCT_SERIALNUMBER_KEY, serialNumberView.length() > 0 
									? serialNumberView.getText().toString() : null);
					setResult(RESULT_OK, i);
					finish();
				}
			}
		});
		
		// cancel button
		final ImageButton cancelButton = (ImageButton) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Any character counts, so a name of a single space (length 1) enables ok.
	 */
	boolean okEnabled() {
		return nameView.getText() != null && nameView.getText().length() > 0;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed editor result leaves the previous comment unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}
		
		if (requestCode ==  EDIT_COMMENT) {
			// If the editor returns no "comment" extra, getStringExtra yields null and the stored
			// comment is cleared.
			comment = data.getStringExtra("comment");
			commentView.setText(comment);
		}
		
		
	}	
	

}
