/*
 * Opens the reporting app's display screens against contracts and positions written through the
 * provider fixture and data held by the fake server, then checks what they render. The screens are
 * the daily summary, business media, product information, order list and memo list. They load
 * their data asynchronously, so each check polls through App.await until the expected text or
 * count appears. workOf builds a standard day of work that the widget tests reuse. The last test
 * checks how contracts of sticky types are moved to the current day at start and again after
 * midnight.
 */
package ch.torsatec.mdc.reporting;

import static ch.torsatec.mdc.provider.Fixture.config;
import static ch.torsatec.mdc.provider.Fixture.contract;
import static ch.torsatec.mdc.provider.Fixture.get;
import static ch.torsatec.mdc.provider.Fixture.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.mdc.common.DateHelper;
import ch.torsatec.mdc.common.util.Files;
import ch.torsatec.mdc.provider.Fixture;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.reporting.memolist.ProductMemoListActivity;
import ch.torsatec.mdc.reporting.memolist.ProductMemoRepository;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public final App app = new App();

    @Before
    public void forgetFileRoots() throws Exception { // FileProvider keeps the first test's files folder
        // The map is private and static, so it is opened by reflection and read with a null
        // receiver. Clearing it makes content URIs resolve against the current test's files
        // folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** An open delivery at 8:00 on the day of time: 1¾ h of work by E-2 and two calves. */
    static Uri workOf(long time) {
        // The contract is dated at the start of the given day plus 8 h (8 × 3,600,000 ms), so it
        // always falls on that day whatever the current time.
        Uri c = contract("CT-DELIVERY", "contractDate1", DateHelper.bod(new Date(time)).getTime() + 8 * 3600_000L,
                "contractState", 0, "reporterId", "E-1", "partnerId", "C-100");
        // The work quantity 1.75 is credited to employee E-2 through a config row on the position;
        // 1.75 h shows as 1:45 h in both the summary and the widget.
        Uri work = position(c, "P-4", "quantity", 1.75);
        config(Contracts.ConfigPosition.contentUri(work), "employee", ConfigEditor.EMPLOYEE, "E-2");
        // Two calves on the same contract give the summary a product line.
        position(c, "P-1", "quantity", 2.0);
        return c;
    }

    /** The page's text, a space for each tag. */
    private static String text(WebView view) {
        // When no page has been loaded yet, the result is empty so that await keeps polling
        // instead of failing. For example, an h2 heading around Totals becomes " Totals ".
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? ""
                : shadowOf(view).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
    }

    @Test
    public void theDailySummaryShowsADaysWorkTotalsAndContractsAndStepsByDay() throws Exception {
        // Sets up an account and syncs, so the server's products, partners and contract types
        // exist before contracts are written.
        app.setup("anna");
        App.sync();
        workOf(System.currentTimeMillis());
        // A second contract at 9:00 today on a named route, so the summary also groups totals by
        // route.
        Uri truck = contract("CT-TRUCK", "contractDate1", DateHelper.bod(new Date()).getTime() + 9 * 3600_000L,
                "contractState", 0, "partnerId", "C-101", "routeId", "OG-1", "routeName", "Route Monday");
        position(truck, "P-1", "quantity", 3.0);
        position(truck, "P-5", "quantity", 1200.0); // no price
        // The day to show is passed in the reportDate extra as milliseconds.
        DailySummaryActivity summary = Robolectric.buildActivity(DailySummaryActivity.class,
                new Intent().putExtra("reportDate", System.currentTimeMillis())).setup().get();
        WebView view = summary.findViewById(R.id.summary_html);
        // Reports is the last section heading, so seeing it means the page has been fully loaded.
        App.await(() -> text(view).contains("Reports"));
        String today = text(view);
        // Totals add up across contracts: 2 calves from the delivery plus 3 from the truck give
        // 5.00 pc, and the work hour total is the 1.75 from workOf.
        assertTrue(today, today.startsWith(" Work hours Steiner, Bruno 1:45 h Totals Calf 5.00 pc Work hour 1.75 h"
                + " Truck load 1,200.00 kg Route Monday Calf 3.00 pc Truck load 1,200.00 kg Reports Hofer, Hans Delivery 08:00 h"));
        // The truck's estimate carries (!) because one of its positions has no price. Its 3 calves
        // give 2,550.00 CHF, which is 850 each, the same rate that gives 1,700.00 for 2 calves in
        // the next test.
        assertTrue(today, today.contains(" Meier, Lisa Truck weighing 09:00 h Calf 3.00 pc Location Stable A"
                + " Truck load 1,200.00 kg Estimated amount 2,550.00(!) CHF "));
        assertEquals(summary.getString(R.string.title_daily_summary, new SimpleDateFormat("EE dd.MM.yyyy").format(new Date())),
                summary.getTitle());
        assertFalse(summary.findViewById(R.id.date_plus).isEnabled()); // not beyond the day it opened on
        // Stepping back a day leaves only the Totals heading, since no contract is dated
        // yesterday.
        summary.findViewById(R.id.date_minus).performClick();
        App.await(() -> text(view).equals(" Totals ")); // nothing yesterday
        summary.findViewById(R.id.date_plus).performClick();
        // Stepping forward again must rebuild exactly the same page as before.
        App.await(() -> text(view).equals(today));
    }

    @Test
    public void aContractOfATypeNoLongerKnownStaysInTheDailySummary() throws Exception {
        app.setup("anna");
        App.sync();
        // A delivery at 10:00 today with a third party but no reporter.
        Uri delivery = contract("CT-DELIVERY", "contractDate1", DateHelper.bod(new Date()).getTime() + 10 * 3600_000L,
                "contractState", 0, "partnerId", "C-100", "thirdpartyId", "C-101");
        position(delivery, "P-1", "quantity", 2.0);
        app.server.data().getJSONArray("contractTypes").remove(0); // the office gives up deliveries
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // Setting the last config sync to 0 makes the next sync fetch the contract types again, so
        // the local list loses the removed type.
        accounts.setUserData(accounts.getAccountsByType("ch.torsatec.account")[0], "lastSyncConfig", "0");
        App.sync();
        DailySummaryActivity summary = Robolectric.buildActivity(DailySummaryActivity.class,
                new Intent().putExtra("reportDate", System.currentTimeMillis())).setup().get();
        WebView view = summary.findViewById(R.id.summary_html);
        App.await(() -> text(view).contains("Reports"));
        String report = text(view);
        // The contract still shows, with ??? placeholders in its heading, and its product,
        // location and estimate are kept.
        assertTrue(report, report.contains(" ??? 10:00 h ??? Meier, Lisa Calf 2.00 pc Location Stable A Estimated amount 1,700.00 CHF "));
    }

    @Test
    public void businessMediaAreListedRenewedFromTheServerAndOpenedInAViewer() throws Exception {
        app.setup("anna");
        App.sync();
        BusinessMediaActivity screen = Robolectric.buildActivity(BusinessMediaActivity.class).setup().get();
        ViewGroup list = screen.findViewById(R.id.media_list);
        // At first the list holds the single medium from the server's fixture data.
        App.await(() -> list.getChildCount() == 1);
        JSONObject data = app.server.data();
        // A new HTML medium is added on the server, and the business' media info is replaced so
        // that it lists only this one.
        data.getJSONArray("media").put(new JSONObject().put("mediaId", "M-9").put("name", "rules.html")
                .put("mimeType", "text/html").put("modifiedAt", "2024-02-01T00:00:00Z").put("content", "PHA+UnVsZXM8L3A+"));
        data.getJSONObject("business").put("mediaInfo", new JSONArray().put(new JSONObject().put("mediaId", "M-9")
                .put("name", "rules.html").put("mimeType", "text/html"))); // in place of the price list
        AccountManager accounts = AccountManager.get(screen); // two minutes on: a refresh may ask the server again
        accounts.setUserData(accounts.getAccountsByType("ch.torsatec.account")[0], "lastSyncConfig",
                Long.toString(System.currentTimeMillis() - 120_000));
        screen.findViewById(R.id.refresh_button).performClick();
        // Waiting for exactly one row named rules.html proves the old entry was dropped rather
        // than kept beside the new one.
        App.await(() -> list.getChildCount() == 1 && "rules.html".equals(
                ((TextView) list.getChildAt(0).findViewById(R.id.media_name)).getText().toString()));
        View rules = list.getChildAt(0);
        rules.performClick();
        // Tapping the row opens a viewer through an ACTION_VIEW intent typed with the medium's
        // MIME type.
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/html", open.getType());
        // The intent's data is a content URI. Reading it back through the content resolver must
        // give the medium's HTML, which needs FileProvider to know the current files folder.
        assertEquals("<p>Rules</p>", Files.getStringFromInputStream(screen.getContentResolver().openInputStream(open.getData())));
    }

    /** The texts of a product's detail rows, "label: value" a line. */
    private static String rows(ViewGroup detail) {
        StringBuilder b = new StringBuilder();
        // Every child row must hold both a label and a text view, or the chained findViewById
        // calls throw.
        for (int i = 0; i < detail.getChildCount(); i++) {
            b.append(((TextView) detail.getChildAt(i).findViewById(R.id.label)).getText()).append(": ")
                    .append(((TextView) detail.getChildAt(i).findViewById(R.id.text)).getText()).append('\n');
        }
        return b.toString();
    }

    @Test
    public void productInformationFindsProductsAndShowsTheDetailsOfOne() throws Exception {
        app.setup("anna");
        App.sync();
        ProductInformation screen = Robolectric.buildActivity(ProductInformation.class).setup().get();
        ExpandableListView list = screen.getExpandableListView();
        // More than one group means the product list has loaded before the search narrows it.
        App.await(() -> list.getExpandableListAdapter().getGroupCount() > 1);
        ((EditText) screen.findViewById(R.id.search_text)).setText("bella");
        // The filter applies asynchronously, so the test waits until exactly one match is left.
        App.await(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        list.expandGroup(0);
        // The detail view is taken from the adapter directly, with no view to reuse; its rows are
        // filled later, hence the wait.
        ViewGroup detail = (ViewGroup) list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        App.await(() -> detail.getChildCount() > 0);
        // The details are compared as one block, so their order matters as well as their values.
        assertTrue(rows(detail), rows(detail).contains("Owner: Hofer Hans\nLocation: Stable A\nBorn: Apr 2, 2019\nSex: F\nBreed: Simmental\n"));
    }

    @Test
    public void theOrderListShowsOrdersWithTheirPartnersDetailsAndAttachments() throws Exception {
        app.setup("anna");
        App.sync();
        // With readOnly set to true the picker becomes a plain list, and its OK button is hidden.
        PickOrder screen = Robolectric.buildActivity(PickOrder.class, new Intent().putExtra("readOnly", true)).setup().get();
        ExpandableListView list = screen.getExpandableListView();
        // The fake server holds three orders.
        App.await(() -> list.getExpandableListAdapter().getGroupCount() == 3);
        assertEquals(View.GONE, screen.findViewById(R.id.ok_button).getVisibility());
        ((EditText) screen.findViewById(R.id.search_text)).setText("hofer");
        // A single match is expanded automatically, so the test waits for both conditions.
        App.await(() -> list.getExpandableListAdapter().getGroupCount() == 1 && list.isGroupExpanded(0));
        ViewGroup detail = (ViewGroup) list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        TextView address = detail.findViewById(R.id.address);
        App.await(() -> address.getText().length() > 0);
        // Street and town, and then the two phone numbers, are each joined with a line break.
        assertEquals("Dorfstrasse 5\n3110 Muensingen", address.getText().toString());
        assertEquals("+41 79 000 00 01\n+41 31 000 00 01", ((TextView) detail.findViewById(R.id.phonenumber)).getText().toString());
        // The order's custom text is loaded into a WebView as data.
        assertEquals("Load at the back barn.\n", shadowOf((WebView) detail.findViewById(R.id.order_details_custom)).getLastLoadData().data);
        detail.findViewById(R.id.medias_button).performClick();
        // The medias button opens a popup of attachments; choosing the item with id 0 opens it as
        // a PNG image.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(0, 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("image/png", open.getType());
    }

    @Test
    public void theMemoListShowsTheRememberedProductsByNameAndForgetsADeletedOne() {
        // Products are stored in the order Cow Bella, then Calf.
        ProductMemoRepository.addProduct("P-3", "Cow Bella", app.context());
        ProductMemoRepository.addProduct("P-1", "Calf", app.context());
        ProductMemoListActivity screen = Robolectric.buildActivity(ProductMemoListActivity.class).setup().get();
        ListView list = screen.getListView();
        // Row 0 is Calf, so the list is sorted by name, not by insertion order.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Calf", ((TextView) first.findViewById(R.id.name)).getText().toString());
        // Deleting removes the entry from the repository as well as from the adapter.
        first.findViewById(R.id.delete_button).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(Collections.singletonMap("P-3", "Cow Bella"), ProductMemoRepository.getEntries(screen));
    }

    @Test
    public void atStartAndAtTheDayChangeOpenAndReadyContractsOfStickyTypesMoveToToday() throws Exception {
        // Marks the server's second contract type as sticky before setup, so the synced type
        // carries the flag.
        app.server.data().getJSONArray("contractTypes").getJSONObject(1).put("sticky", true); // Weighing
        app.setup("anna");
        App.sync();
        // Contracts one day (DateHelper.ONE_DAY) back in states 0, 3 and 1, plus an open one of a
        // type that is not sticky.
        long yesterday = System.currentTimeMillis() - DateHelper.ONE_DAY;
        Uri open = contract("CT-WEIGHING", "contractDate1", yesterday, "contractState", 0);
        Uri ready = contract("CT-WEIGHING", "contractDate1", yesterday, "contractState", 3);
        Uri closed = contract("CT-WEIGHING", "contractDate1", yesterday, "contractState", 1);
        Uri other = contract("CT-DELIVERY", "contractDate1", yesterday, "contractState", 0);
        // Starting the app triggers the move of contracts of sticky types.
        app.start();
        // Moved contracts get today's start of day, compared as the provider's string value.
        String today = Long.toString(DateHelper.bod(new Date()).getTime());
        App.await(() -> today.equals(get(open, "contractDate1")) && today.equals(get(ready, "contractDate1")));
        // The closed contract (state 1) and the contract of another type keep yesterday's date.
        assertEquals(Long.toString(yesterday), get(closed, "contractDate1"));
        assertEquals(Long.toString(yesterday), get(other, "contractDate1"));
        Fixture.cr().update(open, Fixture.cv("contractDate1", yesterday), null, null); // as if left open over night
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(25)); // the check after midnight
        // Advancing 25 hours passes at least one midnight whatever the current hour, so the
        // day-change check runs and moves the contract again.
        App.await(() -> today.equals(get(open, "contractDate1")));
    }
}
