package ch.torsatec.mdc.reporting.position;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.settings.Preferences.ScannerType;
import ch.torsatec.mdc.common.widget.MdcEditText;
import ch.torsatec.mdc.provider.Fixture;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.reporting.App;
import ch.torsatec.mdc.reporting.MainActivity;
import ch.torsatec.mdc.reporting.R;

/**
 * The feed products of the stand-in server (classification PC-FEED, F-1..F-5) sold under contract types the tests
 * add, and what a user does on the position list of MainActivity and the screens it opens.
 */
public final class Feed {
    private Feed() {
    }

    /** Adds (before the sync) a contract type of this report type for the feed products; kv: more of its fields. */
    public static void type(App app, String id, int reportType, Object... kv) throws Exception {
        JSONArray types = app.server.data().getJSONArray("contractTypes");
        JSONObject type = new JSONObject(types.getJSONObject(0).toString()).put("contractTypeId", id).put("name", id)
                .put("reportType", reportType).put("productClassificationId", "PC-FEED").put("configuration", new JSONArray());
        for (int i = 0; i < kv.length; i += 2) type.put((String) kv[i], kv[i + 1]);
        types.put(type);
    }

    /** What the scanner settings do: the reader type (OBSARA: the reader at this address), positions by scanner. */
    public static void scanner(ScannerType type, String device) {
        Preferences.getEditor(Fixture.ctx()).setScannerType(type).setScannerDevice(device).setCreatePositionsWithScanner(true).apply();
        Fixture.ctx().sendBroadcast(new Intent("ch.torsatec.mdc.Preferences.ScannerChanged").setPackage(Fixture.ctx().getPackageName()));
        App.idle();
    }

    /** A contract of today of that type, as the creation workflow ends: inserted and announced. */
    public static Uri contract(MainActivity main, String type) throws Exception {
        // a list load still running could show the contract before the broadcast names it, and none would follow
        App.await(App::settled);
        Uri uri = Fixture.contract(type, "contractDate1", System.currentTimeMillis(), "partnerName", "Hofer Hans",
                "partnerId", "C-100");
        String serverId = Fixture.row(uri, null, "serverId")[0];
        main.sendBroadcast(new Intent("ch.torsatec.mdc.contractCreated", uri).putExtra("serverId", serverId)
                .putExtra("switchToCurrentDay", false));
        App.await(() -> ((TextView) main.findViewById(R.id.partner)).length() > 0);
        return uri;
    }

    /** The list of the contract's positions. */
    public static ExpandableListView list(MainActivity main) {
        return ((View) main.findViewById(R.id.partner).getParent().getParent()).findViewById(android.R.id.list);
    }

    /** Expands the position of that product in the list and waits for its fields. */
    public static void open(MainActivity main, String product) throws Exception {
        ExpandableListView list = list(main);
        App.await(() -> row(list, product) >= 0);
        list.expandGroup(row(list, product));
        App.await(() -> field(main, "--product") != null && shows(field(main, "--product"), product));
    }

    private static int row(ExpandableListView list, String product) {
        for (int i = 0; list.getExpandableListAdapter() != null && i < list.getExpandableListAdapter().getGroupCount(); i++) {
            if (shows(list.getExpandableListAdapter().getGroupView(i, false, null, list), product)) return i;
        }
        return -1;
    }

    /** The field of the open position: its config type, or --quantity, --price, --discount, --location, --product. */
    public static View field(MainActivity main, String name) {
        return tagged(list(main), name);
    }

    private static View tagged(View view, String name) {
        if (name.equals(view.getTag(R.id.tag_name))) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = tagged(((ViewGroup) view).getChildAt(i), name);
            if (found != null) return found;
        }
        return null;
    }

    public static void click(MainActivity main, int button) {
        main.findViewById(button).performClick();
        App.idle();
    }

    /** The screen the app opened last, as the user sees it. */
    public static <T extends Activity> T opened(MainActivity main, Class<T> screen) throws Exception {
        App.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        App.idle();
        return activity;
    }

    /** The screen has finished: its result goes back to the one that asked for it. */
    public static void back(MainActivity main, Activity screen) {
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        App.idle();
    }

    /** Ticks (or selects) the rows showing these names in a list of products, repositories or basket items. */
    public static void tick(Activity screen, String... names) throws Exception {
        AbsListView list = screen.findViewById(android.R.id.list);
        App.await(() -> count(list) > 0);
        for (String name : names) {
            boolean found = false;
            for (int i = 0; i < count(list); i++) {
                View row = list instanceof ExpandableListView
                        ? ((ExpandableListView) list).getExpandableListAdapter().getGroupView(i, false, null, list)
                        : list.getAdapter().getView(i, null, list);
                if (shows(row, name)) {
                    ((CompoundButton) row.findViewById(R.id.selector)).setChecked(true);
                    found = true;
                }
            }
            assertEquals(name, found ? name : null);
        }
        App.idle();
    }

    private static int count(AbsListView list) {
        return list instanceof ExpandableListView
                ? ((ExpandableListView) list).getExpandableListAdapter() == null ? 0 : ((ExpandableListView) list).getExpandableListAdapter().getGroupCount()
                : list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    public static boolean shows(View view, String text) {
        if (view instanceof TextView) return text.equals(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Taps the field, which opens that screen; the screen answers with these extras. */
    public static void answer(MainActivity main, String field, Class<? extends Activity> screen, Object... extras) throws Exception {
        field(main, field).findViewById(R.id.text).performClick();
        Activity opened = opened(main, screen);
        Intent result = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Double) result.putExtra((String) extras[i], (Double) extras[i + 1]);
            else if (extras[i + 1] instanceof Integer) result.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else result.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        opened.setResult(Activity.RESULT_OK, result);
        opened.finish();
        back(main, opened);
    }

    /** The user taps the field (its first editable text) and types the keys on the app's numeric keyboard. */
    public static void type(Activity screen, View field, String keys) throws Exception {
        MdcEditText text = field instanceof MdcEditText ? (MdcEditText) field : first(field, MdcEditText.class);
        text.performClick();
        KeyboardView kv = screen.findViewById(R.id.keyboard);
        KeyboardView.OnKeyboardActionListener keyboard = ReflectionHelpers.callInstanceMethod(kv, "getOnKeyboardActionListener");
        for (char c : keys.toCharArray()) {
            Keyboard.Key key = kv.getKeyboard().getKeys().stream().filter(k -> String.valueOf(c).contentEquals(k.label)).findFirst().get();
            keyboard.onKey(key.codes[0], key.codes);
        }
        // the field reports a change after 250 ms, and the position list reloads the position 300 ms after that
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        App.await(App::settled); // the screen shows the value as saved before the user goes on
    }

    /** The first view of that class in the tree, depth first. */
    public static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The value columns of the config row of that type of the contract's (first) position of that product. */
    public static String config(Uri contract, String product, String type, String column) {
        String id = Fixture.row(Contracts.Position.contentUri(contract), "productId = '" + product + "'", "_id")[0];
        Uri position = Uri.withAppendedPath(Contracts.Position.contentUri(contract), id);
        return Fixture.row(Contracts.ConfigPosition.contentUri(position), "configType = '" + type + "'", column)[0];
    }

    /** The positions of the contract: product id and the columns asked, in insertion order. */
    public static List<String> positions(Uri contract, String... columns) {
        List<String> rows = new ArrayList<>();
        String[] projection = new String[columns.length + 1];
        projection[0] = "productId";
        System.arraycopy(columns, 0, projection, 1, columns.length);
        try (Cursor c = Fixture.cr().query(Contracts.Position.contentUri(contract), projection, null, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(c.getString(0));
                for (int i = 1; i < projection.length; i++) row.append(' ').append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
