/*
 * Exercises transport reporting, where load and unload contracts book positions onto a
 * transportation group. start copies the server's third contract type twice, with report types 1
 * and 2, as load and unload types, then starts MainActivity. It creates a load whose position
 * opens a new group and an unload that books the same quantity of 10 out of that group. The tests
 * drive the list's filter dialog, the close dialog and the contract menu. They check the group
 * row's isClosed column, the group name shown over the list and the list counter.
 */
package ch.torsatec.mdc.reporting.contract;

import static ch.torsatec.mdc.provider.Fixture.contract;
import static ch.torsatec.mdc.provider.Fixture.get;
import static ch.torsatec.mdc.provider.Fixture.position;
import static ch.torsatec.mdc.provider.Fixture.row;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.torsatec.mdc.provider.contracts.Contracts.Position;
import ch.torsatec.mdc.provider.contracts.Contracts.Position.PositionState;
import ch.torsatec.mdc.provider.contracts.Contracts.TransportationGroup;
import ch.torsatec.mdc.reporting.App;
import ch.torsatec.mdc.reporting.MainActivity;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.scale.TypedBroadcasts;

/** Transport reporting: loads and unloads booked on groups (a silo, a truck), closed when empty. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TypedBroadcasts.class)
public class TransportTest {
    /**
     * Supplies the app under test and the server data the contract types are added to.
     */
    @Rule
    public final App app = new App();
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // as on a phone, a spinner tells its new selection at its next layout, not at once
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The types must be added before User.start, which appends types.json and then starts
        // main; types added after that would not be seen.
        JSONArray types = app.server.data().getJSONArray("contractTypes");
        // Copying through toString gives a separate object, so the server's third type (index 2,
        // which must exist) stays unchanged; the empty configuration means the copy carries no
        // config fields.
        types.put(new JSONObject(types.getJSONObject(2).toString()).put("contractTypeId", "CT-LOAD").put("name", "Load")
                .put("reportType", 1).put("configuration", new JSONArray()));
        types.put(new JSONObject(types.getJSONObject(2).toString()).put("contractTypeId", "CT-UNLOAD").put("name", "Unload")
                .put("reportType", 2).put("configuration", new JSONArray()));
        main = User.start(app); // transport reporting, as transport types exist
        long now = System.currentTimeMillis();
        Uri load = contract("CT-LOAD", "contractDate1", now, "partnerName", "Hofer");
        // NEW_TRANSPORTATION_GROUP_ID makes the provider create a group for this position; its key
        // is then read from the first TransportationGroup row.
        position(load, "P-5", "transportationGroup", Position.NEW_TRANSPORTATION_GROUP_ID, "productName", "Silo",
                "quantity", 10.0, "positionState", PositionState.CLOSED.ordinal());
        String silo = row(TransportationGroup.CONTENT_URI, null, "key")[0];
        Uri unload = contract("CT-UNLOAD", "contractDate1", now + 1, "partnerName", "Meier");
        // The unload refers to the silo group by key and books the same 10.0, so nothing stays in
        // the group.
        position(unload, "P-5", "transportationGroup", silo, "quantity", 10.0, "positionState", PositionState.CLOSED.ordinal());
    }

    @After
    public void stop() {
        // Later tests in the same JVM get the default spinner behaviour again.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private String group(String column) {
        // Group row 1 is the one created in start.
        return get(Uri.withAppendedPath(TransportationGroup.CONTENT_URI, "1"), column);
    }

    @Test
    public void anEmptiedGroupIsClosedWithItsReportsAndReopenedFromTheMenu() throws Exception {
        main.findViewById(R.id.contractList_filter).performClick();
        App.idle();
        // Found by its tag after App.idle; its filter field is read directly to see what the
        // spinner chose.
        TransportFilterDialog filter = (TransportFilterDialog) main.getFragmentManager().findFragmentByTag("filterDialog");
        View dialog = filter.getView();
        dialog.findViewById(R.id.filter_on_group).performClick();
        User.await(() -> filter.filter.getTransportationGroupId() != null); // the group spinner shows the silo
        dialog.findViewById(R.id.filter_ok).performClick();
        TextView shown = main.findViewById(R.id.transportationGroup);
        User.await(() -> "Silo".equals(shown.getText().toString()));
        User.open(main, 0); // a report of the group
        // Completing the contract must start CloseRepositoryActivity for a result, which
        // User.opens asserts before creating it.
        main.findViewById(R.id.completeContract_button).performClick();
        Activity close = User.opens(main, CloseRepositoryActivity.class);
        ListView groups = close.findViewById(android.R.id.list);
        // The close list must show exactly one group, the silo.
        User.await(() -> groups.getAdapter().getCount() == 1);
        ((CheckBox) groups.getAdapter().getView(0, null, groups).findViewById(R.id.selector)).setChecked(true); // nothing in it
        close.findViewById(R.id.btn_ok).performClick();
        // User.closes waits until the screen finishes and hands its result code and intent to
        // main.
        User.closes(main, close);
        assertEquals("1", group("isClosed"));
        User.await(() -> shown.getText().toString().startsWith("Silo ")); // the closed group's name tells when
        User.open(main, 0);
        // The reopen entry of the contract menu clears isClosed again.
        User.action(main, R.id.menuitem_reopen_transport);
        User.await(() -> "0".equals(group("isClosed")));
        User.await(() -> "Truck load".equals(shown.getText().toString())); // named after its product again
    }

    @Test
    public void aDaysTransportsAreListed() throws Exception {
        // numberOfItems reads as selected/total, with a dash while no contract is selected.
        main.findViewById(R.id.contractList_filter).performClick();
        App.idle();
        View dialog = main.getFragmentManager().findFragmentByTag("filterDialog").getView();
        dialog.findViewById(R.id.filter_on_day).performClick();
        // One day back, so neither contract, both dated today, is listed: -/0.
        dialog.findViewById(R.id.filter_date_minus).performClick();
        dialog.findViewById(R.id.filter_ok).performClick();
        TextView number = main.findViewById(R.id.numberOfItems);
        User.await(() -> number.getText().toString().equals("-/0"));
        main.findViewById(R.id.contractList_filter).performClick();
        App.idle();
        // The dialog reopens on the day chosen before, so one step forward brings back today's two
        // contracts.
        main.getFragmentManager().findFragmentByTag("filterDialog").getView().findViewById(R.id.filter_date_plus).performClick();
        main.getFragmentManager().findFragmentByTag("filterDialog").getView().findViewById(R.id.filter_ok).performClick();
        User.await(() -> number.getText().toString().equals("-/2"));
    }
}
