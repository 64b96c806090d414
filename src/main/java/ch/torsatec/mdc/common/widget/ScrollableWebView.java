/*
 * A WebView that keeps scrolling inside a scrolling parent: on every touch event it tells its
 * parents not to intercept the touch, then lets the WebView handle it as usual.
 */
package ch.torsatec.mdc.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class ScrollableWebView extends WebView {

	/**
	 * Every constructor passes its arguments on to the matching WebView constructor unchanged.
	 */
	public ScrollableWebView(Context context, AttributeSet attrs, int defStyle,
			boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}

	public ScrollableWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScrollableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollableWebView(Context context) {
		super(context);
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
            // Keep parent views from intercepting the touch so the web view can scroll
            requestDisallowInterceptTouchEvent(true);
            return super.onTouchEvent(event);
    }

}
