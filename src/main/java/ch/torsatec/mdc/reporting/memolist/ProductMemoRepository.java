/*
 * Keeps product memos in a private SharedPreferences file named "productMemoList", with one string
 * entry per product: the id is the key and the name is the value. Writes use commit, so they
 * finish before the method returns. Adding an id that already exists replaces its name.
 */
package ch.torsatec.mdc.reporting.memolist;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class ProductMemoRepository {
    public static void addProduct(String id, String name, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("productMemoList", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(id, name);
        editor.commit();
    }

    public static Map<String, String> getEntries(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("productMemoList", Context.MODE_PRIVATE);
        // The cast holds only while every value in this preferences file is a String, as
        // addProduct writes.
        return (Map< String, String>)prefs.getAll();
    }

    public static boolean isEmpty(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("productMemoList", Context.MODE_PRIVATE);
        return prefs.getAll().isEmpty();
    }

    public static void delete(String id, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("productMemoList", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(id);
        editor.commit();
    }
}
