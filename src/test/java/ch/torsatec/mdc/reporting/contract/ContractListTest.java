/*
 * Covers the contract list on the main screen: filtering by state, type and day, fetching open
 * contracts of earlier days, cancelling and reopening, printing, and the filter model on its own.
 * A test seeds contracts with Fixture and then waits on the numberOfItems text, which shows the
 * opened position and the total, such as "-/2" with none opened or "1/1". The filter dialog is
 * opened through filter(), which presses its buttons in the given order. Later presses act on the
 * filter the earlier ones left, so the order of the steps matters within a test.
 */
package ch.torsatec.mdc.reporting.contract;

import static ch.torsatec.mdc.provider.Fixture.contract;
import static ch.torsatec.mdc.provider.Fixture.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.common.DateHelper;
import ch.torsatec.mdc.common.settings.Printing;
import ch.torsatec.mdc.provider.contracts.Contracts.Contract.ContractState;
import ch.torsatec.mdc.reporting.App;
import ch.torsatec.mdc.reporting.MainActivity;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.scale.TypedBroadcasts;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TypedBroadcasts.class)
public class ContractListTest {
    @Rule
    public final App app = new App();
    private MainActivity main;
    /**
     * Fixed once per test instance, so contracts seeded "today" and the day checks that follow
     * agree.
     */
    private final long today = System.currentTimeMillis();

    @Before
    public void start() throws Exception {
        main = User.start(app);
    }

    /**
     * Waits until the counter text equals items. For example, "-/1" means one contract listed and
     * none opened.
     */
    private void shows(String items) throws Exception {
        TextView number = main.findViewById(R.id.numberOfItems);
        User.await(() -> number.getText().toString().equals(items));
    }

    /** The list's filter dialog, with the buttons pressed in turn. */
    private View filter(int... buttons) throws Exception {
        main.findViewById(R.id.contractList_filter).performClick();
        App.idle();
        View dialog = main.getFragmentManager().findFragmentByTag("filterDialog").getView();
        for (int button : buttons) {
            dialog.findViewById(button).performClick();
        }
        return dialog;
    }

    @Test
    public void contractsAreListedByDayStateAndTypeAndTheDayIsReported() throws Exception {
        contract("CT-VISIT", "contractDate1", today, "partnerName", "Hofer");
        contract("CT-TRUCK", "contractDate1", today, "contractState", ContractState.CLOSED.ordinal());
        contract("CT-VISIT", "contractDate1", today - DateHelper.ONE_DAY);
        // Yesterday's visit is not counted, so two contracts of today show.
        shows("-/2");
        // Filtering to open contracts drops the closed truck, leaving one.
        filter(R.id.filter_open, R.id.filter_ok);
        shows("-/1");
        View dialog = filter(R.id.filter_all);
        User.selects(dialog.findViewById(R.id.contractType), "Truck weighing");
        StandardFilterDialog standard = (StandardFilterDialog) main.getFragmentManager().findFragmentByTag("filterDialog");
        // The spinner's choice reaches the dialog's filter later, so it is awaited before OK.
        User.await(() -> "CT-TRUCK".equals(standard.filter.getContractTypeId()));
        dialog.findViewById(R.id.filter_ok).performClick();
        TextView shownType = main.findViewById(R.id.contractType);
        User.await(() -> shownType.getText().toString().equals("Truck weighing"));
        shows("-/1");
        // Going back one day keeps the truck type, and no truck exists yesterday, so the count
        // falls to 0.
        filter(R.id.filter_date_minus, R.id.filter_ok);
        shows("-/0");
        Intent day = shadowOf(main.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "ch.torsatec.reporting.reportDateChanged".equals(i.getAction())).reduce((a, b) -> b).get();
        // Both dates are compared at day start, so only the day counts.
        assertEquals(DateHelper.bod(new Date(today - DateHelper.ONE_DAY)), DateHelper.bod(new Date(day.getLongExtra("reportDate", 0))));
    }

    @Test
    public void openContractsOfEarlierDaysAreFetchedFromTheWarning() throws Exception {
        // An open contract from two days ago, which should make the warning button show on today's
        // list.
        contract("CT-VISIT", "contractDate1", today - 2 * DateHelper.ONE_DAY, "partnerName", "Hofer");
        View warning = main.findViewById(R.id.warning_button);
        User.await(warning::isShown);
        warning.performClick();
        ListActivity open = (ListActivity) User.opens(main, PickOpenContract.class);
        User.await(() -> open.getListAdapter().getCount() == 1);
        shadowOf(open.getListView()).performItemClick(0);
        User.closes(main, open);
        // Picking it moves the list to that day with the contract opened, so the shown date is two
        // days back.
        shows("1/1"); // that day, the contract opened
        assertEquals(DateHelper.toShortDisplayString(new Date(today - 2 * DateHelper.ONE_DAY)),
                ((TextView) main.findViewById(R.id.contractdate)).getText().toString());
    }

    @Test
    public void anEmptyContractIsCancelledAndAClosedOneReopened() throws Exception {
        Uri closed = contract("CT-VISIT", "contractDate1", today, "contractState", ContractState.CLOSED.ordinal());
        // A millisecond later than the closed one, so it is listed at index 1, and it has no data.
        Uri empty = contract("CT-VISIT", "contractDate1", today + 1);
        User.open(main, 1);
        User.action(main, R.id.menuitem_delete);
        // Deleting an empty contract sets its state to CANCELED rather than removing the row, and
        // the list then counts one.
        shows("-/1"); // cancelled, for the server to drop it
        assertEquals(Integer.toString(ContractState.CANCELED.ordinal()), get(empty, "contractState"));
        User.open(main, 0);
        User.action(main, R.id.menuitem_reopen_contract);
        assertEquals(Integer.toString(ContractState.OPEN.ordinal()), get(closed, "contractState"));
    }

    @Test
    public void receiptsAndDeliverySlipsGoToTheStarPrinterWhoseCommandsAreBlank() throws Exception {
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Failures on other threads are collected here instead of ending the test run. The finally
        // block restores the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e)); // a phone ends the app here
        try {
            BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
            // One bonded Bluetooth device gives the printer settings something to list.
            shadowOf(bluetooth).setBondedDevices(Collections.singleton(bluetooth.getRemoteDevice("00:11:62:00:00:01")));
            // The print button stays hidden until a printer is chosen.
            assertFalse(main.findViewById(R.id.print_button).isShown());
            shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.printing, 0);
            Activity printing = Robolectric.buildActivity(Printing.class, shadowOf(main).getNextStartedActivity()).setup().get();
            ViewGroup content = printing.findViewById(android.R.id.content);
            // Item 1 of the settings list is the bonded printer.
            shadowOf((ListView) content.getChildAt(0)).performItemClick(1); // the paired printer
            User.await(() -> main.findViewById(R.id.print_button).isShown());
            contract("CT-VISIT", "contractDate1", today, "contractState", ContractState.CLOSED.ordinal());
            contract("CT-DELIVERY", "contractDate1", today + 1, "contractState", ContractState.CLOSED.ordinal());
            // Prints the first and then the second contract. The copy held in printed lets the
            // lambda wait until each print has added one failure.
            for (int i = 0; i < 2; i++) {
                User.open(main, i);
                main.findViewById(R.id.print_button).performClick();
                int printed = i + 1;
                User.await(() -> failures.size() == printed);
            }
            // The first print fails with a NumberFormatException two causes deep, and the second
            // with a cause naming StarPrinter.
            assertTrue(String.valueOf(failures.get(0).getCause().getCause()).startsWith("java.lang.NumberFormatException"));
            assertTrue(String.valueOf(failures.get(1).getCause()).contains("StarPrinter")); // not loaded since
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void aTransportFilterKeepsItsReportType() {
        ContractModel model = new ContractModel();
        // A default filter for TRANSPORTATION_UNLOAD, passed through its Bundle form, must keep
        // that report type.
        model.updateFilter(model.getDefaultFilter(ReportType.TRANSPORTATION_UNLOAD, main).asBundle(), main);
        assertEquals(ReportType.TRANSPORTATION_UNLOAD, model.getFilter().getReportType());
        // updateFilter returns false when the bundle equals the current filter.
        assertFalse(model.updateFilter(model.getFilter().asBundle(), main)); // the same filter again changes nothing
    }
}
