/*
 * Checks the home screen widget: it shows the chosen reporter, the equipment and the hours worked
 * today and yesterday, reloads on the app's update broadcast, and opens the main screen when
 * tapped. Work comes from ScreensTest.workOf plus extra positions credited to employee E-2. The
 * widget is created and rendered through Robolectric's app widget manager shadow. text returns
 * null for hidden views, so absent lines can be asserted.
 */
package ch.torsatec.mdc.reporting;

import static ch.torsatec.mdc.provider.Fixture.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.Fixture;
import ch.torsatec.mdc.provider.contracts.Contracts;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Rule
    public final App app = new App();

    /**
     * Returns null for any view that is not VISIBLE, whether it is GONE or INVISIBLE.
     */
    private static String text(View widget, int id) {
        TextView view = widget.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void theWidgetShowsTheReportersHoursRefreshesOnTheAppsBroadcastAndOpensTheApp() throws Exception {
        app.setup("anna");
        App.sync();
        Application context = RuntimeEnvironment.getApplication();
        // The reporter and the equipment resource are chosen before the widget is created, so the
        // first render already shows them.
        Preferences.getEditor(context).setReporterId("E-2").setResourceId("R-1").apply();
        Uri contract = ScreensTest.workOf(System.currentTimeMillis()); // 1:45 h of E-2
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(context));
        // getViewFor returns the rendered widget for this id.
        int id = manager.createWidget(AmacosWidget.class, R.layout.amacos_widget);
        View widget = manager.getViewFor(id);
        assertEquals("Steiner, Bruno", text(widget, R.id.reporter));
        // Resource R-1 is shown by its name, Truck 1.
        assertEquals("Truck 1", text(widget, R.id.equipment));
        assertEquals("1:45 h", text(widget, R.id.work_today));
        assertEquals(null, text(widget, R.id.work_yesterday)); // no work yesterday
        assertEquals(View.GONE, widget.findViewById(R.id.label_yesterday).getVisibility());

        // Half an hour more for E-2: 1.75 + 0.5 = 2.25 h, shown as 2:15 h.
        Uri more = position(contract, "P-4", "quantity", 0.5);
        Fixture.config(Contracts.ConfigPosition.contentUri(more), "employee", ConfigEditor.EMPLOYEE, "E-2");
        // The update action is sent to the app's own package. The view is fetched again
        // afterwards, because the old reference keeps the first render.
        context.sendBroadcast(new Intent(AmacosWidget.WIDGET_UPDATE_INTENT).setPackage(context.getPackageName()));
        App.idle();
        widget = manager.getViewFor(id);
        assertEquals("2:15 h", text(widget, R.id.work_today));

        // FLAG_NO_CREATE returns null unless a matching pending intent for the main screen with
        // request code 0 already exists, so this proves the widget registered one.
        assertNotNull(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), // API 31+ demands
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE)); // an explicit mutability
        // Tapping the widget's root fires that intent and starts the main activity.
        widget.findViewById(R.id.widget).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void almostTwoHoursOfWorkShowAsTwoHours() throws Exception {
        app.setup("anna");
        App.sync();
        Application context = RuntimeEnvironment.getApplication();
        Preferences.getEditor(context).setReporterId("E-2").apply();
        // 1.75 + 0.2495 = 1.9995 h, which is 119.97 minutes. Minutes must be rounded rather than
        // cut off to give 2:00 h instead of 1:59 h.
        Uri more = position(ScreensTest.workOf(System.currentTimeMillis()), "P-4", "quantity", 0.2495); // 1.9995 h in all
        Fixture.config(Contracts.ConfigPosition.contentUri(more), "employee", ConfigEditor.EMPLOYEE, "E-2");
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(context));
        View widget = manager.getViewFor(manager.createWidget(AmacosWidget.class, R.layout.amacos_widget));
        assertEquals("2:00 h", text(widget, R.id.work_today));
    }
}
