/*
 * Shows one day's report in a WebView and lets the user step backward and forward by day. The day
 * comes from the "reportDate" extra, truncated to midnight, and that starting day is also the
 * latest day the user may reach. showDay runs two background tasks in sequence and displays their
 * HTML outputs concatenated.
 */
package ch.torsatec.mdc.reporting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import ch.torsatec.mdc.common.settings.Preferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DailySummaryActivity extends Activity {

    private static final DateFormat DF = new SimpleDateFormat("EE dd.MM.yyyy");
    WebView summaryView;
    Calendar date;
    Calendar last;
    ImageButton forwardBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(Preferences.getScreenOrientation(this));
        this.setContentView(R.layout.daily_summary);
        summaryView = (WebView) findViewById(R.id.summary_html);
        date = Calendar.getInstance();
        // Without the extra the report opens on the current day.
        date.setTimeInMillis(getIntent().getLongExtra("reportDate", System.currentTimeMillis()));
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        // A copy is kept so that later date.add calls do not move the upper bound.
        last = (Calendar)date.clone();
        forwardBtn = (ImageButton)findViewById(R.id.date_plus);
        forwardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping forward stops at the starting day; stepping back has no limit.
                if (date.before(last)) {
                    date.add(Calendar.DAY_OF_YEAR, 1);
                    showDay();
                }
            }
        });

        final ImageButton rewindBtn = (ImageButton)findViewById(R.id.date_minus);
        rewindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                date.add(Calendar.DAY_OF_YEAR, -1);
                showDay();
            }
        });

        final ImageButton cancelBtn = (ImageButton)findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        showDay();
    }

    void showDay() {
        this.setTitle(getResources().getString(R.string.title_daily_summary, DF.format(date.getTime())));
        // Keeps the forward button usable only while the shown day is earlier than the starting
        // day.
        forwardBtn.setEnabled(date.before(last));
        // The list task starts only in the work task's onPostExecute, so the work summary always
        // precedes the contract list in the page.
        final Calendar day = (Calendar) date.clone();
        DailyWorkReportTask t1 = new DailyWorkReportTask(this) {
            @Override
            protected void onPostExecute(final String workSummary) {
                new DailyReportListTask(DailySummaryActivity.this) {
                    @Override
                    protected void onPostExecute(String result) {
                        if (day.getTimeInMillis() == date.getTimeInMillis()) {
                            displaySummary(workSummary+result);
                        }
                    }
                }.execute(new Calendar[]{day});
            }
        };
        t1.execute(new Calendar[] {day});
    }

    void displaySummary(String summary) {
        summaryView.loadUrl("file:///android_asset/empty.html");
        summaryView.requestLayout();
        // Wraps the fragment in a complete HTML 4.01 page declared as UTF-8; the trailing breaks
        // add empty space below the last table.
        summaryView.loadDataWithBaseURL(null,"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\"><html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"></head><body>" +
                        summary +
                        "<br/><br/><br/><br/><br/><br/></body></html>",
                "text/html", "UTF-8", null);
    }
}
