/*
 * Shows the page at the URI in the launching intent's data inside a WebView created in code rather
 * than from a layout.
 */
package ch.torsatec.mdc.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class HtmlViewer extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getData().toString());
	}
}
