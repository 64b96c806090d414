/*
 * Takes the user through setting up this device against a remote web app in four steps: log in
 * with username, password and a one-time code, pick a role, pick a user, then choose which report
 * types to hide. Each OK press goes to handleOk, which acts on currentState and queues one of the
 * LoginTask, UserListTask or ActivateDeviceTask runnables on a single background thread. Each task
 * makes one HTTP request, parses the JSON reply and posts either a result callback or handleError
 * back to the main thread. The callbacks advance currentState and call initUi, which shows only
 * the panel for the new state. A successful activation stores the returned token in the account,
 * and the last OK saves the hidden report-type ids to Preferences before finishing with RESULT_OK.
 */
package ch.torsatec.mdc.provider.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.torsatec.mdc.common.BuildConfigUtil;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.widget.MdcAlertDialogBuilder;
import ch.torsatec.mdc.provider.R;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccountSetupActivity extends Activity {
    private static final String TAG = "AccountSetupActivity";

    /**
     * Webapp context path that every request URL starts with; one of the three servlet names below
     * is appended after it as a second path segment.
     */
    private static final String webappContext = "amacos-mobilesetup-TORSATEC";
    private static final String loginServletName = "Login";
    private static final String userListServletName = "UserList";
    private static final String activateDeviceServletName = "ActivateDevice";

    /**
     * Order of the steps. handleOk and initUi both switch on it, and SELECT_ROLE is skipped when
     * the login returns exactly one role.
     */
    enum State {LOGIN, SELECT_ROLE, SELECT_USER, SELECT_REPORTTYPES};
    /**
     * Only changed on the main thread, by the result callbacks and the in_use dialog, so
     * background tasks never read or write it.
     */
    private State currentState = State.LOGIN;

    /**
     * A single worker thread runs the queued tasks one at a time, in the order they were
     * submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Row view currently highlighted in the role list, kept so the next click can reset its
     * background to white. Both fields are cleared by initUi when SELECT_ROLE is entered, and
     * selectedRole later supplies the bearer token for the user list and activation requests.
     */
    private View lastSelectedRoleView = null;
    private Role selectedRole = null;

    /**
     * Same pattern as the role fields, for the user list; initUi clears both when SELECT_USER is
     * entered.
     */
    private View lastSelectedUserView = null;
    private User selectedUser = null;

    /**
     * The three adapters start empty. handleRoles, handleUsers and handleReporttypes fill them
     * later, reaching them again through getAdapter, so every list needs its adapter set here
     * before any task can finish.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutInflater().inflate(R.layout.application_setup, null));

        final ListView roleList = findViewById(R.id.roleList);
        final ArrayAdapter<Role> roleArrayAdapter = new ArrayAdapter<Role>(this, R.layout.simple_list_item, R.id.textView);
        roleList.setAdapter(roleArrayAdapter);
        // Single selection is handled by hand: the previous row goes back to white, the clicked
        // row turns orange, and the item is kept in selectedRole instead of using the ListView's
        // choice mode.
        roleList.setOnItemClickListener((l, v, pos, id) -> {
            if (lastSelectedRoleView != null) {
                lastSelectedRoleView.setBackgroundColor(getResources().getColor(android.R.color.white));
            }
            lastSelectedRoleView = v;
            selectedRole = roleArrayAdapter.getItem(pos);
            v.setBackgroundColor(getResources().getColor(R.color.orange_light));
        });

        final ListView userList = findViewById(R.id.userList);
        final ArrayAdapter<User> userArrayAdapter = new ArrayAdapter<User>(this, R.layout.simple_list_item, R.id.textView);
        userList.setAdapter(userArrayAdapter);
        userList.setOnItemClickListener((l, v, pos, id) -> {
            if (lastSelectedUserView != null) {
                lastSelectedUserView.setBackgroundColor(getResources().getColor(android.R.color.white));
            }
            lastSelectedUserView = v;
            selectedUser = userArrayAdapter.getItem(pos);
            v.setBackgroundColor(getResources().getColor(R.color.orange_light));
        });

        final ListView reporttypeList = findViewById(R.id.reporttypeList);
        // getView sets the background on every call, from the item's hidden flag, so a reused
        // convertView never keeps the colour of another row. Orange means hidden.
        final ArrayAdapter<Reporttype> reporttypeArrayAdapter = new ArrayAdapter<Reporttype>(this, R.layout.simple_list_item, R.id.textView) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Reporttype reporttype = getItem(position);
                if (reporttype.hidden) {
                    view.setBackgroundColor(getResources().getColor(R.color.orange_light));
                } else {
                    view.setBackgroundColor(getResources().getColor(android.R.color.white));
                }
                return view;
            }
        };

        reporttypeList.setAdapter(reporttypeArrayAdapter);
        // The click flips the flag on the adapter item itself. Until OK is pressed these flags are
        // the only record of the choice; handleOk in SELECT_REPORTTYPES reads them back.
        reporttypeList.setOnItemClickListener((l, v, pos, id) -> {
            Reporttype reporttype = reporttypeArrayAdapter.getItem(pos);
            if (reporttype.hidden) {
                reporttype.hidden = false;
                v.setBackgroundColor(getResources().getColor(android.R.color.white));
            } else {
                v.setBackgroundColor(getResources().getColor(R.color.orange_light));
                reporttype.hidden = true;
            }
        });

        ImageButton okBtn = findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(v -> handleOk());

        ImageButton cancelBtn = findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(v -> handleCancel());

        initUi();
    }

    /**
     * Nothing is saved here, but if ActivateDeviceTask has already finished, the account it
     * created or updated stays in place.
     */
    private void handleCancel() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Each press does at most one thing for the current state. In LOGIN the three fields are read
     * as typed, so empty fields are sent as empty strings.
     */
    private void handleOk() {
        switch (currentState) {
            case LOGIN:
                String username = ((EditText)findViewById(R.id.username)).getText().toString();
                String password = ((EditText)findViewById(R.id.password)).getText().toString();
                String totp = ((EditText)findViewById(R.id.totp)).getText().toString();
                executor.execute(new LoginTask(username, password, totp));
                break;

            case SELECT_ROLE:
                // Pressing OK with no role selected does nothing.
                if (selectedRole != null) {
                    executor.execute(new UserListTask(selectedRole));
                }
                break;

            case SELECT_USER:
                if (selectedUser != null) {
                    // The task is built before the switch so that the confirm dialog can queue the
                    // same instance later.
                    ActivateDeviceTask activateDeviceTask = new ActivateDeviceTask(selectedUser, selectedRole);
                    switch (selectedUser.deviceUsage != null ? selectedUser.deviceUsage : DeviceUsage.free) {
                        case same:
                            // ok, nothing to confirm
                        case free:
                            executor.execute(activateDeviceTask);
                            break;
                        // For in_use, the activation is queued only after the user confirms.
                        // Declining clears the selection and stays in SELECT_USER, and the filled
                        // user list remains because initUi only changes visibility.
                        case in_use:
                            AlertDialog.Builder alertDialogBuilder = new MdcAlertDialogBuilder(this);
                            alertDialogBuilder.setTitle(getResources().getString(R.string.setup_title_login_in_use, selectedUser.loginId));
                            alertDialogBuilder.setMessage(getResources().getString(R.string.setup_msg_login_in_use, selectedUser.loginId));
                            alertDialogBuilder.setPositiveButton(R.string.ok, (d, w)-> {
                                d.dismiss();
                                executor.execute(activateDeviceTask);
                            });
                            alertDialogBuilder.setNegativeButton(R.string.cancel, (d, w) -> {
                                d.dismiss();
                                selectedUser = null;
                                currentState = State.SELECT_USER;
                                initUi();
                            });
                            alertDialogBuilder.show();
                            break;
                    }
                }
                break;

            // Collects the ids of every item flagged hidden and passes the whole set to
            // Preferences. For example, items with ids a, b and c where b and c are orange give
            // {"b","c"}.
            case SELECT_REPORTTYPES:
                ListView reporttypeList = findViewById(R.id.reporttypeList);
                ArrayAdapter<Reporttype> adapter = (ArrayAdapter<Reporttype>) reporttypeList.getAdapter();
                Set<String> hiddenReporttypes = new HashSet<>();
                for (int i = 0; i < adapter.getCount(); i++) {
                    Reporttype reporttype = adapter.getItem(i);
                    if (reporttype.hidden) {
                        hiddenReporttypes.add(reporttype.id);
                    }
                }
                Preferences.Editor preferences = Preferences.getEditor(this);
                preferences.setHiddenReporttypes(hiddenReporttypes);
                preferences.apply();
                setResult(RESULT_OK, new Intent());
                finish();
                break;
        }
    }

    /**
     * Hides the soft keyboard if a view has focus, hides every panel and the error message, then
     * shows only the panel for currentState. All four states set a real title, so the placeholder
     * title never remains. Entering a selection state resets that step's selection, but list
     * contents are never cleared here.
     */
    private void initUi() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        findViewById(R.id.login).setVisibility(View.GONE);
        findViewById(R.id.messageGroup).setVisibility(View.GONE);
        findViewById(R.id.roleList).setVisibility(View.GONE);
        findViewById(R.id.userList).setVisibility(View.GONE);
        findViewById(R.id.reporttypeList).setVisibility(View.GONE);
        setTitle("???");
        switch (currentState) {
            case LOGIN:
                findViewById(R.id.login).setVisibility(View.VISIBLE);
                setTitle(R.string.setup_login_title);
                break;
            case SELECT_ROLE:
                lastSelectedRoleView = null;
                selectedRole = null;
                findViewById(R.id.roleList).setVisibility(View.VISIBLE);
                setTitle(R.string.setup_select_role_title);
                break;
            case SELECT_USER:
                lastSelectedUserView = null;
                selectedUser = null;
                findViewById(R.id.userList).setVisibility(View.VISIBLE);
                setTitle(R.string.setup_select_user_title);
                break;
            case SELECT_REPORTTYPES:
                findViewById(R.id.reporttypeList).setVisibility(View.VISIBLE);
                setTitle(R.string.setup_select_hidden_reporttypes);
                break;
        }
    }

    /**
     * The state is left unchanged, so pressing OK again retries the same step. The message stays
     * visible until the next initUi call hides it.
     */
    void handleError(String message) {
        ((TextView)findViewById(R.id.message)).setText(message);
        findViewById(R.id.messageGroup).setVisibility(View.VISIBLE);
    }

    /**
     * With exactly one role it is selected automatically and the user list is requested at once,
     * while currentState stays LOGIN until handleUsers changes it. Any other count, zero included,
     * shows SELECT_ROLE; for example, three roles appear as three rows.
     */
    void handleRoles(List<Role> roles) {
        Log.d(TAG, "roles: " + roles.size());
        if (roles.size() == 1) {
            selectedRole = roles.get(0);
            executor.execute(new UserListTask(selectedRole));
        } else {
            currentState = State.SELECT_ROLE;
            initUi();
            ListView list = findViewById(R.id.roleList);
            ArrayAdapter<Role> adapter = (ArrayAdapter<Role>) list.getAdapter();
            adapter.addAll(roles);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * When an account already exists, the user list is never shown. The user whose loginId matches
     * the account is looked up, and handleOk is called directly with state SELECT_USER, which
     * still goes through the deviceUsage check. If no user matches, a dialog ends the whole setup
     * through handleCancel.
     */
    void handleUsers(List<User> users) {
        Log.d(TAG, "users: " + users.size());
        // falls configured, check if user is available!!
        String loginId = TorsatecAccount.getAccountId(this);
        if (loginId != null) {
            selectedUser = null;
            for (User user : users) {
                if (user.loginId.equals(loginId)) {
                    selectedUser = user;
                    break;
                }
            }
            if (selectedUser != null) {
                // initUi is not called on this path, so the previous panel stays on screen while
                // activation runs.
                currentState = State.SELECT_USER;
                handleOk();
            } else {
                AlertDialog.Builder alertDialogBuilder = new MdcAlertDialogBuilder(this);
                alertDialogBuilder.setTitle(getResources().getString(R.string.setup_title_user_not_available_in_role));
                alertDialogBuilder.setMessage(getResources().getString(R.string.setup_msg_user_not_available_in_role, loginId));
                alertDialogBuilder.setPositiveButton(R.string.ok, (d, w)-> {
                    d.dismiss();
                    handleCancel();
                });
                alertDialogBuilder.show();
            }
        } else {
            // No account yet: the user picks from the list, and every entry is shown.
            currentState = State.SELECT_USER;
            initUi();
            ListView list = findViewById(R.id.userList);
            ArrayAdapter<User> adapter = (ArrayAdapter<User>) list.getAdapter();
            adapter.addAll(users);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Switches to the report-type step, with flags already set from the stored preferences, then
     * shows a dialog. The positive button keeps this screen open so types can be hidden. The
     * negative button finishes with RESULT_OK at once and saves no change to the hidden set.
     */
    private void handleReporttypes(List<Reporttype> reporttypes) {
        Log.d(TAG, "rapporttypes: " + reporttypes.size());

        currentState = State.SELECT_REPORTTYPES;
        initUi();
        ListView list = findViewById(R.id.reporttypeList);
        ArrayAdapter<Reporttype> adapter = (ArrayAdapter<Reporttype>) list.getAdapter();
        adapter.addAll(reporttypes);
        adapter.notifyDataSetChanged();

        AlertDialog.Builder alertDialogBuilder = new MdcAlertDialogBuilder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.setup_title_account_created, selectedUser.loginId));
        alertDialogBuilder.setMessage(getResources().getString(R.string.setup_msg_account_created, selectedUser.loginId));
        alertDialogBuilder.setPositiveButton(R.string.hide_rt_btn, (d, w)-> {
            d.dismiss();
        });
        alertDialogBuilder.setNegativeButton(R.string.close_btn, (d, w) -> {
            d.dismiss();
            setResult(RESULT_OK, new Intent());
            finish();
        });
        alertDialogBuilder.show();
    }

    /**
     * Runs on the executor thread and never touches views; every outcome is posted to the main
     * thread.
     */
    class LoginTask implements Runnable {

        private final String username;
        private final String password;
        private final String totp;

        public LoginTask(String username, String password, String totp) {
            this.username = username;
            this.password = password;
            this.totp = totp;
        }

        @Override
        public void run() {
            // The handler is bound to the main looper, so the posted lambdas run on the UI thread,
            // where views may be changed.
            Handler handler = new Handler(Looper.getMainLooper());
            try {
                // Basic credentials are "user:password" in UTF-8, Base64-encoded. NO_WRAP keeps a
                // trailing newline out of the header value.
                String credentials = username + ":" + password;
                String basicAuth = Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP);

                String host = (String)BuildConfigUtil.getBuildConfigValue(AccountSetupActivity.this, "AMACOS_HOST");
                String scheme = host.startsWith("192") ? "http" : "https";
                Uri.Builder uri = new Uri.Builder();
                uri.scheme(scheme)
                    .authority(host)
                    .appendPath(webappContext)
                    .appendPath(loginServletName);
                // Uri.Builder encodes the one-time code as a query parameter.
                uri.appendQueryParameter("totp", totp);

                HttpURLConnection conn = (HttpURLConnection) new URL(uri.build().toString()).openConnection();

                conn.setRequestProperty("Authorization", "Basic " + basicAuth);
                conn.setRequestProperty("Accept-Charset", "UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                // Both timeouts are 30 seconds. A timeout is thrown as an IOException and ends in
                // the generic error message below.
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(30000);

                // getResponseCode sends the request and waits for the status.
                try {
                    int statusCode = conn.getResponseCode();
                    switch (statusCode) {
                        // Only 200 is parsed. 401 and 403 show the unauthorized message, and any other
                        // code is shown with its number, for example 500.
                        case 200:
                            List<Role> roles;
                            try (JsonReader jr = new JsonReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                                roles = createRoleList(jr);
                            }
                            handler.post(() -> AccountSetupActivity.this.handleRoles(roles));
                            break;
                        case 401:
                        case 403:
                            handler.post(() -> {
                                AccountSetupActivity.this.handleError(AccountSetupActivity.this.getResources().getString(R.string.setup_err_unauthorized));
                            });
                            break;
                        default:
                            handler.post(() -> {
                                AccountSetupActivity.this.handleError(AccountSetupActivity.this.getResources().getString(R.string.setup_err_invalid_status, statusCode));
                            });
                            break;
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (IOException ex) {
                Log.w(TAG, "da ist etwas passiert", ex);
                handler.post(() -> {
                    AccountSetupActivity.this.handleError(AccountSetupActivity.this.getResources().getString(R.string.setup_err_exception));
                });
            }
        }

        /**
         * Expects [ { "roles": [ ... ], other keys } ]. The outer array must hold exactly one
         * object, because endArray expects the end right after it, and the result is null when no
         * "roles" key is present.
         */
        private List<Role> createRoleList(JsonReader jr) throws IOException {
            List<Role> roles = null;

            jr.beginArray();
            jr.beginObject();
            while (jr.hasNext()) {
                String key = jr.nextName();
                switch (key) {
                    case "roles":
                        roles = readRoles(jr);
                        break;
                    default:
                        jr.skipValue();
                        break;
                }
            }
            jr.endObject();
            jr.endArray();

            return roles;
        }

        /**
         * Keeps server order. A missing displayName or accessToken stays "?", and unknown keys are
         * skipped.
         */
        private List<Role> readRoles(JsonReader jr) throws IOException {
            List<Role> roles = new ArrayList<>();

            jr.beginArray();
            while (jr.hasNext()) {
                jr.beginObject();

                String displayName = "?";
                String accessToken = "?";
                while (jr.hasNext()) {
                    String key = jr.nextName();
                    switch (key) {
                        case "displayName":
                            displayName= jr.nextString();
                            break;
                        case "accessToken":
                            accessToken = jr.nextString();
                            break;
                        default:
                            jr.skipValue();
                            break;
                    }
                }
                jr.endObject();
                roles.add(new Role(displayName, accessToken));
            }
            jr.endArray();

            return roles;
        }
    }

    /**
     * Same request pattern as LoginTask, but authenticated with the chosen role's token as a
     * bearer token instead of user credentials.
     */
    class UserListTask implements Runnable {

        private final Role role;

        UserListTask(Role role) {
            this.role = role;
        }

        @Override
        public void run() {
            Handler handler = new Handler(Looper.getMainLooper());
            try {
                // ANDROID_ID is sent as the device parameter here and in ActivateDeviceTask, so
                // both requests name the same device.
                String deviceId = Settings.Secure.getString(AccountSetupActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);

                String host = (String)BuildConfigUtil.getBuildConfigValue(AccountSetupActivity.this, "AMACOS_HOST");
                String scheme = host.startsWith("192") ? "http" : "https";
                Uri.Builder uri = new Uri.Builder();
                uri.scheme(scheme)
                        .authority(host)
                        .appendPath(webappContext)
                        .appendPath(userListServletName);
                uri.appendQueryParameter("device", deviceId);

                HttpURLConnection conn = (HttpURLConnection) new URL(uri.build().toString()).openConnection();

                conn.setRequestProperty("Authorization", "Bearer " + role.token);
                conn.setRequestProperty("Accept-Charset", "UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(30000);

                try {
                    int statusCode = conn.getResponseCode();
                    switch (statusCode) {
                        case 200:
                            List<User> users;
                            try (JsonReader jr = new JsonReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                                users = createUserList(jr);
                            }
                            handler.post(() -> AccountSetupActivity.this.handleUsers(users));
                            break;
                        case 401:
                        case 403:
                            handler.post(() -> {
                                AccountSetupActivity.this.handleError(AccountSetupActivity.this.getResources().getString(R.string.setup_err_unauthorized));
                            });
                            break;
                        default:
                            handler.post(() -> {
                                AccountSetupActivity.this.handleError(AccountSetupActivity.this.getResources().getString(R.string.setup_err_invalid_status, statusCode));
                            });
                            break;
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (IOException ex) {
                Log.w(TAG, "da ist etwas passiert", ex);
                handler.post(() -> {
                    AccountSetupActivity.this.handleError(AccountSetupActivity.this.getResources().getString(R.string.setup_err_exception));
                });
            }
        }

        /**
         * Same single-object envelope as createRoleList, with the list under "users"; the result
         * is null when that key is absent.
         */
        private List<User> createUserList(JsonReader jr) throws IOException {
            List<User> users = null;

            jr.beginArray();
            jr.beginObject();
            while (jr.hasNext()) {
                String key = jr.nextName();
                switch (key) {
                    case "users":
                        users = readUsers(jr);
                        break;
                    default:
                        jr.skipValue();
                        break;
                }
            }
            jr.endObject();
            jr.endArray();

            return users;
        }

        /**
         * A missing "login" leaves "?". previousDevice goes through DeviceUsage.valueOf, which
         * needs the exact constant name, case included (for example "in_use"), and throws
         * IllegalArgumentException for any other string. A missing previousDevice leaves the value
         * null.
         */
        private List<User> readUsers(JsonReader jr) throws IOException {
            List<User> users = new ArrayList<>();

            jr.beginArray();
            while (jr.hasNext()) {
                jr.beginObject();

                String loginId = "?";
                DeviceUsage deviceUsage = null;
                while (jr.hasNext()) {
                    String key = jr.nextName();
                    switch (key) {
                        case "login":
                            loginId = jr.nextString();
                            break;
                        case "previousDevice":
                            deviceUsage = DeviceUsage.valueOf(jr.nextString());
                            break;
                        default:
                            jr.skipValue();
                            break;
                    }
                }
                jr.endObject();
                users.add(new User(loginId, deviceUsage));
            }
            jr.endArray();

            return users;
        }
    }

    /**
     * User and role are captured when the task is built, so later changes to selectedUser or
     * selectedRole do not affect a queued or running activation.
     */
    class ActivateDeviceTask implements Runnable {

        private final User user;
        private final Role role;

        ActivateDeviceTask(User user, Role role) {
            this.user = user;
            this.role = role;
        }

        @Override
        public void run() {
            Handler handler = new Handler(Looper.getMainLooper());
            try {
                String deviceId = Settings.Secure.getString(AccountSetupActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);

                String host = (String)BuildConfigUtil.getBuildConfigValue(AccountSetupActivity.this, "AMACOS_HOST");
                String scheme = host.startsWith("192") ? "http" : "https";
                Uri.Builder uri = new Uri.Builder();
                uri.scheme(scheme)
                        .authority(host)
                        .appendPath(webappContext)
                        .appendPath(activateDeviceServletName);

                // device, loginid and appname are all sent in the query string.
                uri.appendQueryParameter("device", deviceId);
                uri.appendQueryParameter("loginid", user.loginId);
                uri.appendQueryParameter("appname", "amacos-mobile");

                HttpURLConnection conn = (HttpURLConnection) new URL(uri.build().toString()).openConnection();

                conn.setRequestProperty("Authorization", "Bearer " + role.token);
                conn.setRequestProperty("Accept-Charset", "UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(30000);

                try {
                    int statusCode = conn.getResponseCode();
                    switch (statusCode) {
                        case 200:
                            ActivateResult result;
                            try (JsonReader jr = new JsonReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                                result = createReporttypeList(jr);
                            }
                            // The account is written on the worker thread before the UI callback is
                            // posted. A new account gets the user's loginId and the token. An existing
                            // one only has its password replaced, and handleUsers has already made
                            // sure the activated login equals that account's id.
                            if (TorsatecAccount.getAccountId(AccountSetupActivity.this) == null) {
                                TorsatecAccount.create(AccountSetupActivity.this, user.loginId, result.jwtToken);
                            } else {
                                TorsatecAccount.setPassword(AccountSetupActivity.this, result.jwtToken);
                            }
                            handler.post(() -> AccountSetupActivity.this.handleReporttypes(result.reporttypes));
                            break;
                        case 401:
                        case 403:
                            handler.post(() -> {
                                AccountSetupActivity.this.handleError(AccountSetupActivity.this.getResources().getString(R.string.setup_err_unauthorized));
                            });
                            break;
                        default:
                            handler.post(() -> {
                                AccountSetupActivity.this.handleError(AccountSetupActivity.this.getResources().getString(R.string.setup_err_invalid_status, statusCode));
                            });
                            break;
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (IOException ex) {
                Log.w(TAG, "da ist etwas passiert", ex);
                handler.post(() -> {
                    AccountSetupActivity.this.handleError(AccountSetupActivity.this.getResources().getString(R.string.setup_err_exception));
                });
            }
        }

        /**
         * Expects [ { "reporttypes": [ ... ], "jwtToken": "..." } ] with exactly one object.
         * Either field stays null if its key is missing.
         */
        private ActivateResult createReporttypeList(JsonReader jr) throws IOException {
            List<Reporttype> reporttypes = null;
            String jwtToken = null;

            jr.beginArray();
            jr.beginObject();
            while (jr.hasNext()) {
                String key = jr.nextName();
                switch (key) {
                    case "reporttypes":
                        reporttypes = readReporttypes(jr);
                        break;
                    case "jwtToken":
                        jwtToken = jr.nextString();
                        break;
                    default:
                        jr.skipValue();
                        break;
                }
            }
            jr.endObject();
            jr.endArray();

            return new ActivateResult(reporttypes, jwtToken);
        }


        /**
         * The stored hidden ids are read first, so types hidden in an earlier setup start flagged.
         * For example, stored {"7"} with incoming ids "7" and "9" flags only "7".
         */
        private List<Reporttype> readReporttypes(JsonReader jr) throws IOException {
            Set<String> hiddenReporttypes = Preferences.getHiddenReporttypes(AccountSetupActivity.this);
            List<Reporttype> reporttypes = new ArrayList<>();

            jr.beginArray();
            while (jr.hasNext()) {
                jr.beginObject();

                String name = "?";
                String id = "?";
                while (jr.hasNext()) {
                    String key = jr.nextName();
                    switch (key) {
                        case "name":
                            name = jr.nextString();
                            break;
                        case "id":
                            id = jr.nextString();
                            break;
                        default:
                            jr.skipValue();
                            break;
                    }
                }
                jr.endObject();
                reporttypes.add(new Reporttype(name, id, hiddenReporttypes.contains(id)));
            }
            jr.endArray();

            return reporttypes;
        }
    }

    /**
     * toString returns the display name, which ArrayAdapter shows in the row. The token is used as
     * the bearer token for the later requests.
     */
    class Role {
        final String name;
        final String token;

        public Role(String name, String token) {
            this.name = name;
            this.token = token;
        }

        @NonNull
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * hidden is the only mutable field. List clicks toggle it, and handleOk saves it.
     */
    class Reporttype {
        final String name;
        final String id;
        boolean hidden;

        public Reporttype(String name, String id, boolean hidden) {
            this.name = name;
            this.id = id;
            this.hidden = hidden;
        }

        @NonNull
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Constant names must match the server's previousDevice strings exactly, because readUsers
     * maps them with valueOf.
     */
    enum DeviceUsage {same, in_use, free};
    /**
     * toString shows the login and its device usage, for example "u123 (free)".
     */
    class User {
        final String loginId;
        final DeviceUsage deviceUsage;

        User(String loginId, DeviceUsage deviceUsage) {
            this.loginId = loginId;
            this.deviceUsage = deviceUsage;
        }

        @NonNull
        @Override
        public String toString() {
            return loginId + " (" + (deviceUsage != null ? deviceUsage.name() : "?") + ")";
        }
    }

    /**
     * Carries the report types and the token from one activation reply, so run can store the token
     * and pass the list to the UI.
     */
    class ActivateResult {
        final List<Reporttype> reporttypes;
        final String jwtToken;

        ActivateResult(List<Reporttype> reporttypes, String jwtToken) {
            this.reporttypes = reporttypes;
            this.jwtToken = jwtToken;
        }
    }
}
