/*
 * Shows an explanation page and, on confirmation, asks for the contacts, storage and fine-location
 * permissions, then reports the outcome to the caller through the activity result. onCreate fills
 * a WebView from a raw HTML resource and wires two buttons: cancel finishes with RESULT_CANCELED,
 * and OK runs assignPermissions. That method requests only the permissions still missing, or
 * finishes at once with RESULT_OK when none are missing. After the system dialog,
 * onRequestPermissionsResult rechecks all five permissions and finishes either way.
 */
package ch.torsatec.mdc.reporting;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RequestPermissionsActivity extends Activity
{
	private static final String TAG = RequestPermissionsActivity.class.getSimpleName();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final View view = getLayoutInflater().inflate(R.layout.request_permissions, null);
		setContentView(view);

		// set the webview font size
		WebView info = (WebView) findViewById(R.id.info);
		info.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.reg_webview_fontsize));
		// The empty asset page is shown first, and loadHtml below then replaces it with the raw
		// resource's content.
		info.loadUrl("file:///android_asset/empty.html");
		info.requestLayout();
        loadHtml(info, R.raw.m710_permissions);


		ImageButton ok = (ImageButton) findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				assignPermissions();
			}
		});

		ImageButton cancel = (ImageButton) findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Collects the permissions among these five that are not yet granted, in a fixed order; for
	 * example, with both contacts permissions granted it requests only WRITE_EXTERNAL_STORAGE,
	 * READ_EXTERNAL_STORAGE and ACCESS_FINE_LOCATION.
	 */
	private void assignPermissions()
	{
		Log.d(TAG, "check missing permissions");

		List<String> permissions = new ArrayList<>();

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED)
		{
			permissions.add(Manifest.permission.WRITE_CONTACTS);
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
		{
			permissions.add(Manifest.permission.READ_CONTACTS);
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		// An empty list means there is nothing to ask for, so the activity ends immediately with
		// RESULT_OK and no dialog appears.
		if (!permissions.isEmpty())
		{
			// Request code 0 is never checked by onRequestPermissionsResult, which decides from
			// the current grant state instead.
			ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 0);
		}
		else
		{
			Log.d(TAG, "all permissions are granted");
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		if (((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) &&
				(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) &&
				(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
				(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
				(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)))
		{
			Log.d(TAG, "all permissions are granted");
			setResult(RESULT_OK);
		}
		else
		{
			Log.d(TAG, "not all permissions are granted");
			setResult(RESULT_CANCELED);
		}

		finish();
	}

	/**
	 * This method loads a HTML file from res/raw into the given WebView
	 */
	private void loadHtml(WebView view, int rawFileId)
	{
		// This text becomes the page content when reading the resource throws, because the
		// exception is swallowed.
		String data = "???";
		try (InputStream stream = getResources().openRawResource(rawFileId))
		{
			// The buffer is sized from available() and filled by a single read call, and the bytes
			// are decoded with the platform's default charset.
			int size = stream.available();

			byte[] html = new byte[size];
			stream.read(html);
			data = new String(html);
		}
		catch (Exception ignored)
		{
		}

		// Both the base URL and the history URL are null, and the string is passed as text/html.
		view.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
	}
}
