/*
 * Collects three inputs. The name and reference are typed in place, while the comment is edited in
 * EditCommentActivity and comes back through onActivityResult into the comment field. okEnabled,
 * true while the name is non-empty, drives the OK button both from a text watcher and on click.
 * The values go back as extras only on OK.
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
import android.widget.TextView;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.widget.MdcTextView;
import ch.torsatec.mdc.reporting.EditCommentActivity;
import ch.torsatec.mdc.reporting.R;

/**
 * Last step of a new order: shows the chosen customer (and object) and asks for the order's name,
 * the customer's reference and a comment. Extras in: partnerName, contractTypeName and optional
 * productName. Result: orderName, customerReference (null if empty) and comment.
 */
public class CompleteNewOrder extends Activity {

	public static final String PARTNER_NAME_KEY = "partnerName";
	public static final String CONTRACT_TYPE_NAME_KEY = "contractTypeName";
	public static final String PRODUCT_NAME_KEY = "productName";
	public static final String ORDER_NAME_KEY = "orderName";
	public static final String COMMENT_KEY = "comment";
	public static final String CUSTOMER_REFERENCE_KEY = "customerReference";

	/**
	 * Request code for the comment editor, checked in onActivityResult.
	 */
	private static final int EDIT_COMMENT = 2;

	EditText nameView;
	EditText referenceView;
	MdcTextView commentView;
	ImageButton okButton;

	/**
	 * Stays null until a comment comes back from the editor, and is returned as it stands.
	 */
	String comment = null;

	String contractTypeName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(Preferences.getScreenOrientation(this));
		setContentView(R.layout.complete_new_order);

		contractTypeName = getIntent().getStringExtra(CONTRACT_TYPE_NAME_KEY);
		if (contractTypeName != null) {
			setTitle(contractTypeName);
		}
		((TextView) findViewById(R.id.partner)).setText(getIntent().getStringExtra(PARTNER_NAME_KEY));
		String productName = getIntent().getStringExtra(PRODUCT_NAME_KEY);
		TextView productView = findViewById(R.id.product);
		productView.setText(productName);
		findViewById(R.id.product_group).setVisibility(productName != null ? View.VISIBLE : View.GONE);

		// name input; the ok button is only enabled while a name is entered
		nameView = (EditText) findViewById(R.id.order_name);
		nameView.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				// Rechecks the button after every edit of the name.
				okButton.setEnabled(okEnabled());
			}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			}
		});

		referenceView = (EditText) findViewById(R.id.customer_reference);

		commentView = (MdcTextView) findViewById(R.id.comment);
		commentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent();
				i.setClass(CompleteNewOrder.this, EditCommentActivity.class);
				// The type name titles the editor. A null comment is left out, so the editor
				// starts empty.
				i.putExtra("contractType", contractTypeName);
				if (comment != null) {
					i.putExtra("comment", comment);
				}
				startActivityForResult(i, EDIT_COMMENT);
			}
		});

		okButton = (ImageButton) findViewById(R.id.ok_button);
		// Initial state: disabled until a name is typed.
		okButton.setEnabled(okEnabled());
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Checked again so a click never returns an empty name.
				if (okEnabled()) {
					Intent i = new Intent();
					i.putExtra(ORDER_NAME_KEY, nameView.getText().toString());
					i.putExtra(CUSTOMER_REFERENCE_KEY, referenceView.length() > 0
							? referenceView.getText().toString() : null);
					i.putExtra(COMMENT_KEY, comment);
					setResult(RESULT_OK, i);
					finish();
				}
			}
		});

		final ImageButton cancelButton = (ImageButton) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	boolean okEnabled() {
		// A null text and a zero-length text both count as no name.
		return nameView.getText() != null && nameView.getText().length() > 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled editor leaves the earlier comment untouched.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == EDIT_COMMENT) {
			comment = data.getStringExtra("comment");
			commentView.setText(comment);
		}
	}
}
