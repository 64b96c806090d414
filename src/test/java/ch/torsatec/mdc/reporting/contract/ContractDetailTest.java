/*
 * Edits an existing visit's fields in the detail pane and checks what each edit stores in the
 * provider. The setup makes one CT-VISIT contract and opens it, so every test works on the same
 * contract. A field is reached by name through User.field or User.tap. Fields that open their own
 * screen, such as pickers, the comment editor, the counter or the stopwatch, are finished there
 * and closed before the next step. Values that belong to the contract itself land in its row, and
 * the configured fields land in ConfigContract rows, which config() reads by field name and value
 * column.
 */
package ch.torsatec.mdc.reporting.contract;

import static ch.torsatec.mdc.provider.Fixture.contract;
import static ch.torsatec.mdc.provider.Fixture.get;
import static ch.torsatec.mdc.provider.Fixture.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;

import ch.torsatec.mdc.common.DateHelper;
import ch.torsatec.mdc.common.activity.CounterActivity;
import ch.torsatec.mdc.common.activity.StopWatchActivity;
import ch.torsatec.mdc.common.widget.MdcEditText;
import ch.torsatec.mdc.provider.activity.PickContact;
import ch.torsatec.mdc.provider.contracts.Contracts.ConfigContract;
import ch.torsatec.mdc.reporting.App;
import ch.torsatec.mdc.reporting.EditCommentActivity;
import ch.torsatec.mdc.reporting.MainActivity;
import ch.torsatec.mdc.reporting.PickProduct;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.scale.TypedBroadcasts;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TypedBroadcasts.class, qualifiers = "large")
public class ContractDetailTest {
    @Rule
    public final App app = new App();
    private MainActivity main;
    /**
     * The single contract each test edits. It is made in start, before the list opens it at index
     * 0.
     */
    private Uri visit;

    @Before
    public void start() throws Exception {
        main = User.start(app);
        visit = contract("CT-VISIT", "contractDate1", System.currentTimeMillis(), "partnerId", "C-100", "partnerName", "Hofer");
        User.open(main, 0);
    }

    private View field(String name) throws Exception {
        return User.field(main, name);
    }

    private void tap(String name) throws Exception {
        User.tap(main, name);
    }

    /**
     * Reads one column of the config row stored under the contract for a named field. The column
     * follows the value's kind, for example stringValue for notes or decimalValue for weight.
     */
    private String config(String type, String column) {
        return get(Uri.withAppendedPath(ConfigContract.contentUri(visit), type), column);
    }

    /** What the app's keyboard does: the field gets focus, then the keys. */
    private void type(View field, int id, String keys) throws Exception {
        MdcEditText text = field.findViewById(id);
        text.performClick();
        text.appendInput(keys);
        App.idle();
    }

    @Test
    public void partnerThirdPartyProductReporterCommentAndTextAreChosenOnTheirScreens() throws Exception {
        tap("--partner");
        User.picks(main, PickContact.class, "Meier");
        tap("--thirdparty"); // the only carrier, taken without asking
        // The carrier is set without a screen and asynchronously, so its id is awaited rather than
        // read at once.
        User.await(() -> get(visit, "thirdpartyId") != null);
        tap("--relatedproduct");
        User.picks(main, PickProduct.class, "Calf|");
        tap("--reporter");
        User.picks(main, PickContact.class, "Steiner");
        tap("--comment");
        Activity comment = User.opens(main, EditCommentActivity.class);
        User.types(comment, R.id.comment, "Gate closed");
        comment.findViewById(R.id.btn_ok).performClick();
        User.closes(main, comment);
        tap("notes");
        Activity notes = User.opens(main, EditCommentActivity.class);
        User.types(notes, R.id.comment, "Two calves");
        notes.findViewById(R.id.btn_ok).performClick();
        User.closes(main, notes);
        assertArrayEquals(new String[]{"C-101", "C-200", "P-1", "E-2", "Gate closed"},
                row(visit, null, "partnerId", "thirdpartyId", "relatedProductId", "reporterId", "comment"));
        // The notes text field stores its text in the config row, not in the contract's comment
        // column.
        assertEquals("Two calves", config("notes", "stringValue"));
    }

    @Test
    public void dateSpinnersNumbersAndLocationAreEditedInPlace() throws Exception {
        tap("nextVisit");
        DatePickerDialog picker = (DatePickerDialog) main.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // Sets the day as the month view would. The OK button must be clicked afterwards to commit
        // it.
        picker.onDayOfMonthSelected(2031, Calendar.MARCH, 14); // what a tap on that day in its month view calls
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        User.selects(field("breed").findViewById(R.id.spinner), "Holstein");
        // The weight field shows its unit, kg, next to the input.
        assertEquals("kg", ((TextView) field("weight").findViewById(R.id.uom)).getText().toString());
        type(field("weight"), R.id.text, "12.5");
        User.selects(field("stable").findViewById(R.id.spinner), "Store");
        // The stable and weight values are written later, so both are awaited before any assert.
        User.await(() -> config("stable", "stringValue") != null && config("weight", "decimalValue") != null);
        Calendar day = Calendar.getInstance();
        // clear() drops the current time of day, so the expected value is midnight, local time, on
        // 14 March 2031, in milliseconds.
        day.clear();
        day.set(2031, Calendar.MARCH, 14);
        assertEquals(Long.toString(day.getTimeInMillis()), config("nextVisit", "datetimeValue"));
        assertEquals("HO", config("breed", "stringValue"));
        assertEquals("12.5", config("weight", "decimalValue"));
        // A spinner stores its item's code rather than its label: Store is kept as this number,
        // and Holstein as HO.
        assertEquals("7610000000024", config("stable", "stringValue")); // Store
    }

    @Test
    public void countersStopwatchesDurationsAndWorkTimesAreCalculatedIntoTheirFields() throws Exception {
        tap("headsNote");
        Activity counter = User.opens(main, CounterActivity.class);
        counter.findViewById(R.id.btn_plus).performClick();
        counter.findViewById(R.id.btn_plus).performClick();
        // Two plus presses make the count 2, stored as heads. A non-empty note goes to headsNote.
        counter.findViewById(R.id.btn_ok).performClick();
        User.closes(main, counter);
        tap("careNote");
        Activity watch = User.opens(main, StopWatchActivity.class);
        watch.findViewById(R.id.btn_start).performClick();
        // Stop right after start gives a time of about 0, so the check below allows 0.01.
        watch.findViewById(R.id.btn_stop).performClick();
        watch.findViewById(R.id.btn_ok).performClick();
        User.closes(main, watch);
        type(field("duration"), R.id.startTime, "8:00");
        // From 8:00 to 9:30 gives a duration of 1.5.
        type(field("duration"), R.id.endTime, "9:30");
        type(field("start1"), R.id.startTime1, "7:00");
        type(field("start1"), R.id.endTime1, "12:00");
        type(field("start1"), R.id.startTime2, "13:00");
        // Two spans, 7:00–12:00 (5 h) and 13:00–17:30 (4.5 h), sum to a worktime of 9.5.
        type(field("start1"), R.id.endTime2, "17:30");
        User.await(() -> "9.5".equals(config("worktime", "decimalValue")));
        assertEquals("2", config("heads", "integerValue"));
        assertTrue(config("headsNote", "stringValue").length() > 0);
        assertEquals(0, Double.parseDouble(config("care", "decimalValue")), 0.01); // started and stopped at once
        assertTrue(config("careNote", "stringValue").length() > 0);
        assertEquals("1.5", config("duration", "decimalValue"));
        // The duration's start time is also stored as today's date plus 8 hours, in the from
        // field.
        assertEquals(Long.toString(DateHelper.bod(new Date()).getTime() + 8 * 3600_000L), config("from", "datetimeValue"));
    }
}
