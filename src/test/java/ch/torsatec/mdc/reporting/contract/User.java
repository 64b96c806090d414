package ch.torsatec.mdc.reporting.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.internal.view.menu.MenuItemImpl;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ch.torsatec.mdc.reporting.App;
import ch.torsatec.mdc.reporting.MainActivity;
import ch.torsatec.mdc.reporting.R;

/** What a user does on the screens the contract list opens. */
final class User {
    private User() {
    }

    /**
     * MainActivity on a phone of its own, with the server's report types and those of types.json beside this
     * class. The phone's clock reads today (the framework's clock starts in 1970 under Robolectric), and
     * FileProvider keeps no roots of an earlier test's files folder (it caches them statically).
     */
    static MainActivity start(App app) throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        JSONArray types = app.server.data().getJSONArray("contractTypes");
        JSONArray more = new JSONArray(new String(User.class.getResourceAsStream("types.json").readAllBytes(), StandardCharsets.UTF_8));
        for (int i = 0; i < more.length(); i++) {
            types.put(more.get(i));
        }
        return app.main();
    }

    /** Lets time pass on the phone (its looper, its frames, the app's threads) until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The screen the host asked for (for a result), created and shown. */
    static Activity opens(Activity host, Class<? extends Activity> screen) throws Exception {
        await(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(host).peekNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        App.idle();
        return activity;
    }

    /** The screen closes: its result goes back to the host. */
    static void closes(Activity host, Activity screen) throws Exception {
        await(screen::isFinishing);
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        App.idle();
    }

    /** In a picker list: opens the entry showing text, then OK; its result goes back to the host. */
    static void picks(Activity host, Class<? extends Activity> picker, String text) throws Exception {
        Activity screen = opens(host, picker);
        ExpandableListView list = screen.findViewById(android.R.id.list);
        await(() -> entry(list, text) >= 0);
        list.expandGroup(entry(list, text));
        App.idle();
        screen.findViewById(R.id.ok_button).performClick();
        closes(host, screen);
    }

    /** On the screen the host opened: a button; the result goes back to the host. */
    static void presses(Activity host, Class<? extends Activity> screen, int button) throws Exception {
        Activity activity = opens(host, screen);
        activity.findViewById(button).performClick();
        closes(host, activity);
    }

    /** Types text into the fields (id, text, id, text, ...) of a screen. */
    static void types(Activity screen, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            ((TextView) screen.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
    }

    private static int entry(ExpandableListView list, String text) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
            if (texts(adapter.getGroupView(i, false, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    /** In the popup menu just shown: the entry of that title (in the submenu named by each title before it). */
    static void menu(String... titles) {
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (String title : titles) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getTitle().toString().equals(title)) {
                    if (item.hasSubMenu()) {
                        menu = item.getSubMenu();
                    } else {
                        ((MenuItemImpl) item).invoke();
                    }
                    break;
                }
            }
        }
        App.idle();
    }

    /** In a spinner: the entry showing text. */
    static void selects(Spinner spinner, String text) throws Exception {
        await(() -> entry(spinner, text) >= 0);
        spinner.setSelection(entry(spinner, text));
    }

    private static int entry(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (texts(spinner.getAdapter().getView(i, null, spinner)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the contract at that place of the list (as a tap on it does). */
    static void open(Activity main, int position) throws Exception {
        ExpandableListView list = main.findViewById(R.id.contractList_filter).getRootView().findViewById(android.R.id.list);
        await(() -> list.getExpandableListAdapter().getGroupCount() > position);
        list.expandGroup(position);
        TextView indicator = main.findViewById(R.id.numberOfItems);
        await(() -> indicator.getText().toString().startsWith((position + 1) + "/")
                && main.findViewById(R.id.contractActions_button).isEnabled()); // its data is loaded
    }

    /** The field of the opened contract's detail that shows that name (config type or --partner, --comment, ...). */
    static View field(Activity main, String name) throws Exception {
        await(() -> main.findViewById(R.id.contractDetail) != null);
        ViewGroup grid = main.findViewById(R.id.contractDetail);
        await(() -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(grid.getChildAt(i).getTag(R.id.tag_name))) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not shown");
    }

    static void tap(Activity main, String name) throws Exception {
        field(main, name).findViewById(R.id.text).performClick();
        App.idle();
    }

    /** The contract actions button, then an entry of its menu. */
    static void action(Activity main, int item) {
        main.findViewById(R.id.contractActions_button).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        App.idle();
    }

    /** Waits for the dialog that says text, then presses the button. */
    static void answers(String text, int button) throws Exception {
        await(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.message)).getText().toString().contains(text));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        App.idle();
    }

    static final int YES = DialogInterface.BUTTON_POSITIVE;
    static final int NO = DialogInterface.BUTTON_NEGATIVE;
}
