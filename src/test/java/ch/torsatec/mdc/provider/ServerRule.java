package ch.torsatec.mdc.provider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import example.service.Server;

/** Runs the stand-in server for one test (this device is "phone-1") and waits for the app's background work. */
public class ServerRule extends ExternalResource {
    public static final String DEVICE = "phone-1";
    public Server server;

    public Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    protected void before() throws Throwable {
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        server = Server.start();
    }

    /** The app's tasks and loaders end with the test (for at most 5 s), so that none reaches the next test's providers. */
    @Override
    protected void after() {
        try {
            for (int i = 0; i < 500 && !tasksDone(); i++) {
                Thread.sleep(10);
            }
        } catch (InterruptedException ignored) {
        } finally {
            server.stop();
        }
    }

    /** No task or loader of the app waits or runs, and each has posted its result. */
    public static boolean tasksDone() {
        return Tasks.RUNNING.get() == 0;
    }

    /**
     * AsyncTask (the app's tasks and the framework's loaders) counting the tasks handed to their executor that have not
     * ended. The executor's own counts miss a task just handed to a pool thread that has not begun it yet. Set for all
     * tests in robolectric.properties.
     */
    @Implements(AsyncTask.class)
    public static class Tasks<P, Q, R> extends ShadowPausedAsyncTask<P, Q, R> {
        static final AtomicInteger RUNNING = new AtomicInteger();

        @SafeVarargs
        @Implementation
        @Override
        protected final AsyncTask<P, Q, R> executeOnExecutor(Executor executor, P... params) {
            return super.executeOnExecutor(task -> {
                RUNNING.incrementAndGet();
                executor.execute(() -> {
                    try {
                        task.run();
                    } finally {
                        RUNNING.decrementAndGet();
                    }
                });
            }, params);
        }
    }

    /** An account as a setup before JWT left it: the user's password, no JWT mark. */
    public Account oldAccount(String login, String password) {
        Account account = new Account(login, "ch.torsatec.account");
        AccountManager.get(context()).addAccountExplicitly(account, password, null);
        return account;
    }

    /** Idles the main looper until done holds (the app's requests run on threads of their own). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        boolean held = done.getAsBoolean();
        for (int i = 0; i < 1000 && !held; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            held = done.getAsBoolean();
        }
        assertTrue(held);
    }
}
