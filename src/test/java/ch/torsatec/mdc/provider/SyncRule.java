package ch.torsatec.mdc.provider;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ch.torsatec.mdc.provider.setup.MigrateExistingAccountToJwt;
import phone.contacts.ContactsProvider;

/** The server, the phone's contacts provider and anna's account with its JWT; runs sync adapters as the sync manager does. */
public class SyncRule extends ServerRule {
    public Account account;

    @Override
    protected void before() throws Throwable {
        super.before();
        ContactsProvider.register();
        account = oldAccount("anna", "anna-pw");
        MigrateExistingAccountToJwt.migrate(context());
    }

    public SyncResult sync(AbstractThreadedSyncAdapter adapter, String authority) {
        SyncResult result = new SyncResult();
        adapter.onPerformSync(account, new Bundle(), authority, null, result);
        return result;
    }

    /** the contracts sync, which first syncs the configuration */
    public SyncResult contracts() {
        return sync(new ch.torsatec.mdc.provider.contracts.sync.rest.SyncAdapter(context()), "ch.torsatec.content.contract");
    }

    public SyncResult products() {
        return sync(new ch.torsatec.mdc.provider.products.sync.rest.SyncAdapter(context()), "ch.torsatec.content.product");
    }

    public SyncResult contacts() {
        return sync(new ch.torsatec.mdc.provider.contacts.sync.rest.SyncAdapter(context()), ContactsContract.AUTHORITY);
    }

    /** the server's item of a list whose key has that value */
    public JSONObject item(String list, String key, String value) throws JSONException {
        JSONArray items = server.data().getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (value.equals(items.getJSONObject(i).optString(key))) return items.getJSONObject(i);
        }
        return null;
    }

    /** that item, changed now */
    public JSONObject change(String list, String key, String value) throws JSONException {
        return item(list, key, value).put("modifiedAt", System.currentTimeMillis());
    }

    /** drops the server's item of a list whose key has that value */
    public void remove(String list, String key, String value) throws JSONException {
        JSONArray items = server.data().getJSONArray(list);
        for (int i = items.length() - 1; i >= 0; i--) {
            if (value.equals(items.getJSONObject(i).optString(key))) items.remove(i);
        }
    }
}
