package ch.torsatec.mdc.reporting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.torsatec.mdc.common.settings.Preferences;

/**
 * Edits a free text (a contract's comment or a TEXT field). Extras: "comment" (the text so far,
 * String or CharSequence) and "contractType" (the type's name, shown as title). Result: RESULT_OK
 * with the String extra "comment".
 */
public class EditCommentActivity extends Activity {
	public static final String COMMENT_KEY = "comment";
	public static final String CONTRACT_TYPE_KEY = "contractType";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(Preferences.getScreenOrientation(this));
		setContentView(R.layout.edit_comment);

		String contractType = getIntent().getStringExtra(CONTRACT_TYPE_KEY);
		if (contractType != null) {
			setTitle(contractType);
		}

		final EditText edittext = findViewById(R.id.comment);
		if (savedInstanceState == null) {
			CharSequence comment = getIntent().getCharSequenceExtra(COMMENT_KEY);
			if (comment != null) {
				edittext.setText(comment);
				edittext.setSelection(comment.length());
			}
		}

		final ImageButton btnok = findViewById(R.id.btn_ok);
		btnok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent retIntent = new Intent();
				retIntent.putExtra(COMMENT_KEY, edittext.getText().toString());
				setResult(Activity.RESULT_OK, retIntent);
				finish();
			}
		});

		final ImageButton btncancel = findViewById(R.id.btn_cancel);
		btncancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}
}
