package ch.torsatec.mdc.reporting;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import ch.torsatec.mdc.provider.ServerRule;
import ch.torsatec.mdc.provider.setup.AccountSetupActivity;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;
import ch.torsatec.mdc.reporting.barcode.BarcodeReaderService;
import example.service.Server;
import phone.contacts.ContactsProvider;

/**
 * The whole app as a user has it, for tests: {@code @Rule public final App app = new App();} then
 * {@code MainActivity main = app.main();} gives a running MainActivity (phone layout; for the large one
 * add {@code @Config(qualifiers = "large")}) of user "anna", with the data of the first sync.
 * Before each test: the stand-in server (ServerRule), the phone's contacts provider, the permissions of the
 * permission dialog, and the binder of BarcodeReaderService for bindService. main() = setup(login) (the real
 * AccountSetupActivity, filled in as a user does) + sync() (the sync adapters the sync manager would run) +
 * start(); each is usable alone. After each test, the app's background work has ended (see after()).
 */
public class App extends ServerRule {
    public static final String[] PERMISSIONS = {WRITE_CONTACTS, READ_CONTACTS, WRITE_EXTERNAL_STORAGE,
            READ_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION};
    public ActivityController<MainActivity> controller;

    @Override
    protected void before() throws Throwable {
        super.before();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        ContactsProvider.register();
        // Robolectric hands bindService a null binder unless it is told the service's own
        Intent intent = new Intent(app, BarcodeReaderService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.buildService(BarcodeReaderService.class, intent).create().get().onBind(intent));
    }

    /**
     * Ends the sticky-contracts workers with the test (the tasks and loaders end in ServerRule.after()). A provider call
     * that ran on into the next test would make Robolectric create that provider anew with this test's application,
     * and the next test would then read and write this test's database.
     */
    @Override
    protected void after() {
        try {
            for (Thread worker : stickyWorkers()) worker.join();
        } catch (InterruptedException ignored) {
        } finally {
            super.after();
        }
    }

    /**
     * The app shows the result of what was done last: no task, loader or sticky-contracts worker runs, and no message is
     * due. Read in this order, it holds: each posts its results before it ends, and only the main looper (this thread)
     * starts new ones.
     */
    public static boolean settled() {
        return tasksDone() && stickyWorkers().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
    }

    private static List<Thread> stickyWorkers() {
        List<Thread> workers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof StickyContractsHandler.Worker) workers.add(thread);
        }
        return workers;
    }

    public MainActivity main() throws Exception {
        setup("anna");
        sync();
        return start();
    }

    /** MainActivity created, started, resumed and shown. */
    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** The account of a user of the field role (password and one-time code as the server has them). */
    public void setup(String login) throws Exception {
        fillIn(Robolectric.buildActivity(AccountSetupActivity.class).setup().get(), login);
    }

    /** What the user does on the setup screen: log in as himself, pick himself, close the type list. */
    public static void fillIn(Activity setup, String login) throws Exception {
        ((EditText) setup.findViewById(R.id.username)).setText(login);
        ((EditText) setup.findViewById(R.id.password)).setText(login + "-pw");
        ((EditText) setup.findViewById(R.id.totp)).setText(Server.totp(login + "-totp-key", System.currentTimeMillis()));
        setup.findViewById(R.id.btn_ok).performClick();
        ListView users = setup.findViewById(R.id.userList);
        await(() -> users.getAdapter().getCount() > 0);
        for (int i = 0; i < users.getCount(); i++) {
            if (users.getAdapter().getItem(i).toString().startsWith(login + " ")) {
                users.performItemClick(users.getAdapter().getView(i, null, users), i, i);
            }
        }
        setup.findViewById(R.id.btn_ok).performClick();
        await(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
    }

    /** The first sync of the account: contracts (with the configuration), products, contacts. */
    public static void sync() {
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account(TorsatecAccount.getAccountId(app), TorsatecAccount.ACCOUNT_TYPE);
        new ch.torsatec.mdc.provider.contracts.sync.rest.SyncAdapter(app)
                .onPerformSync(account, new Bundle(), "ch.torsatec.content.contract", null, new SyncResult());
        new ch.torsatec.mdc.provider.products.sync.rest.SyncAdapter(app)
                .onPerformSync(account, new Bundle(), "ch.torsatec.content.product", null, new SyncResult());
        new ch.torsatec.mdc.provider.contacts.sync.rest.SyncAdapter(app)
                .onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view shows on the screen, and no part of it lies under the numeric keyboard. */
    public static boolean besideKeyboard(Activity activity, int id) {
        idle();
        Rect view = new Rect(), keyboard = new Rect();
        activity.findViewById(R.id.keyboard).getGlobalVisibleRect(keyboard);
        return activity.findViewById(id).getGlobalVisibleRect(view) && !Rect.intersects(view, keyboard);
    }
}
