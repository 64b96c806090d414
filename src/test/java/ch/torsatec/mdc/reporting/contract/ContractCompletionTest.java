/*
 * Runs the completion of a contract through the real screens under Robolectric and then reads the
 * contract back through the provider. Each test seeds its data with Fixture, opens the first
 * listed contract with User.open, drives buttons and dialogs until the wanted view shows, and then
 * checks the stored row. The three cases are these: a contract whose required answer is missing,
 * which can be closed only after that answer is given; a signature drawn on the pad, after which
 * the contract is locked; and a summary that must show a price the position itself lacks.
 */
package ch.torsatec.mdc.reporting.contract;

import static ch.torsatec.mdc.provider.Fixture.contract;
import static ch.torsatec.mdc.provider.Fixture.count;
import static ch.torsatec.mdc.provider.Fixture.get;
import static ch.torsatec.mdc.provider.Fixture.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.torsatec.mdc.provider.Fixture;
import ch.torsatec.mdc.provider.config.Configuration.ContractType;
import ch.torsatec.mdc.provider.contracts.Contracts.ConfigContract;
import ch.torsatec.mdc.provider.contracts.Contracts.Contract.ContractState;
import ch.torsatec.mdc.provider.contracts.Contracts.Picture;
import ch.torsatec.mdc.provider.contracts.Contracts.Position.PositionState;
import ch.torsatec.mdc.reporting.App;
import ch.torsatec.mdc.reporting.MainActivity;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.scale.TypedBroadcasts;

/**
 * The large-screen qualifier picks the resources for large layouts, so the contract's buttons and
 * fields are found on the main activity itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TypedBroadcasts.class, qualifiers = "large")
public class ContractCompletionTest {
    @Rule
    public final App app = new App();
    private MainActivity main;

    @Before
    public void start() throws Exception {
        main = User.start(app);
    }

    /**
     * The provider stores contractState as an ordinal in text, so this parses it and maps it back
     * to the enum name. For example, "2" gives values()[2].name(). A null or non-numeric value
     * throws instead of returning.
     */
    private static String state(Uri contract) {
        return ContractState.values()[Integer.parseInt(get(contract, "contractState"))].name();
    }

    @Test
    public void aContractIsCheckedFirstAndClosedWithoutSignatureWhenNoneIsAsked() throws Exception {
        // A visit for today with a partner but no carrier, so the check that the invalid button
        // starts is expected to stop on the carrier.
        Uri visit = contract("CT-VISIT", "contractDate1", System.currentTimeMillis(), "partnerId", "C-100");
        User.open(main, 0);
        View invalid = main.findViewById(R.id.invalidContract_button);
        User.await(invalid::isShown);
        invalid.performClick();
        App.idle();
        // Answering no leaves the required carrier unset, so the contract must still be OPEN.
        User.answers("Carrier", User.NO); // required, not chosen
        assertEquals("OPEN", state(visit));
        User.tap(main, "--thirdparty"); // the only carrier
        View complete = main.findViewById(R.id.completeContract_button);
        // The complete button is enabled only once the check passes, so the click waits for it to
        // be both shown and enabled.
        User.await(() -> complete.isShown() && complete.isEnabled());
        complete.performClick();
        // Closing happens after the click rather than within it, so the state is polled until it
        // reads CLOSED.
        User.await(() -> "CLOSED".equals(state(visit)));
    }

    @Test
    public void aRequiredSignatureIsCapturedUnderTheSummaryThenTheContractIsLocked() throws Exception {
        Uri truck = contract("CT-TRUCK", "contractDate1", System.currentTimeMillis(), "partnerId", "C-100", "partnerName", "Hofer");
        // A closed position gives the truck contract something to sum, and the partner name is
        // there to be found in the summary HTML.
        position(truck, "P-5", "positionState", PositionState.CLOSED.ordinal(), "quantity", 12.0);
        User.open(main, 0);
        View complete = main.findViewById(R.id.completeContract_button);
        User.await(() -> complete.isShown() && complete.isEnabled());
        complete.performClick();
        // Completing a type that asks for a signature opens the capture screen rather than closing
        // at once.
        Activity signing = User.opens(main, CaptureSignatureActivity.class);
        WebView summary = signing.findViewById(R.id.summary_html);
        // The summary HTML is loaded later, so the shadow's last loaded data is awaited before it
        // is read.
        User.await(() -> shadowOf(summary).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(summary).getLastLoadDataWithBaseURL().data.contains("Hofer"));
        // The signature pad is the first child of its container.
        View pad = ((ViewGroup) signing.findViewById(R.id.signatureContainer)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A down, a move and an up, 10 ms apart from (5,5) to (60,30), draw one stroke on the pad,
        // so there is a signature to store.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 30, 0));
        User.types(signing, R.id.signer, "Hans Hofer");
        signing.findViewById(R.id.btn_ok).performClick();
        User.closes(main, signing);
        // After OK, the contract is expected to be LOCKED and to hold exactly one picture of type
        // SIGNATURE.
        assertEquals("LOCKED", state(truck));
        assertEquals(1, count(Picture.contentUri(truck), "type = " + Picture.Type.SIGNATURE.ordinal()));
        // The signing time is kept as a config value named signedAt, read from its datetimeValue
        // column.
        assertTrue(get(Uri.withAppendedPath(ConfigContract.contentUri(truck), "signedAt"), "datetimeValue") != null);
    }

    @Test
    public void theSummaryOfAPricedTypeShowsTheProductsPriceForAPositionWithoutOne() throws Exception {
        // Sets calculationRule to 2 on the CT-TRUCK type before the contract is made, so the
        // summary is built under that rule.
        Fixture.cr().update(Uri.withAppendedPath(ContractType.CONTENT_URI, "CT-TRUCK"), Fixture.cv("calculationRule", 2), null, null);
        Uri truck = contract("CT-TRUCK", "contractDate1", System.currentTimeMillis(), "partnerId", "C-100");
        Uri calf = position(truck, "P-1", "positionState", PositionState.CLOSED.ordinal(), "quantity", 1.0);
        // With the position's pricePerUnit set to null, the 850.00 below cannot come from the
        // position row.
        Fixture.cr().update(calf, Fixture.cv("pricePerUnit", null), null, null); // the price cleared
        User.open(main, 0);
        View complete = main.findViewById(R.id.completeContract_button);
        User.await(() -> complete.isShown() && complete.isEnabled());
        complete.performClick();
        WebView summary = User.opens(main, CaptureSignatureActivity.class).findViewById(R.id.summary_html);
        User.await(() -> shadowOf(summary).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(summary).getLastLoadDataWithBaseURL().data.contains("850.00"));
    }
}
