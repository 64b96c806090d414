/*
 * Loads the business configuration row and its named keyword lists through the content resolver
 * and wraps them in a BusinessData holder. The keyword query runs only when a business row exists.
 * BusinessData builds its list of names from the keyword lists once, at construction, and maps a
 * list name to the index used by getKeywordList.
 */
package ch.torsatec.mdc.provider.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import ch.torsatec.mdc.provider.config.Configuration;

import java.util.ArrayList;
import java.util.List;

public class LoadBusinessTask extends
		AsyncTask<Void, Void, LoadBusinessTask.BusinessData> {

	/**
	 * Pairs a keyword list name with its keywords, split from the "##"-separated column value,
	 * e.g. "a##b##c" becomes {"a","b","c"}.
	 */
	private static class KWL {
		final String listName;
		final String[] keywords;

		public KWL(String listName, String[] keywords) {
			this.listName = listName;
			this.keywords = keywords;
		}

	}

	private final Context context;

	/**
	 * Calls doInBackground directly, so both queries run on the caller's thread and the result,
	 * possibly null, is returned.
	 */
	public static BusinessData getBusinessData(Context context) {
		LoadBusinessTask task = new LoadBusinessTask(context);
		return task.doInBackground();
	}

	public LoadBusinessTask(Context context) {
		this.context = context;
	}

	private static final String[] PROJECTION;

	/**
	 * Indices into PROJECTION; they follow the order in which the static block adds the column
	 * names, so both must change together.
	 */
	private static final int COL_SERVER_ID = 0;
	private static final int COL_NAME = 1;
	private static final int COL_VAT_NUMBER = 2;
	private static final int COL_ADDRESS = 3;
	private static final int COL_SETTINGS_PROTECTIOIN = 4;
	static {
		List<String> proj = new ArrayList<String>();
		proj.add("serverId");
		proj.add("name");
		proj.add("vatNumber");
		proj.add("address");
		proj.add("settingsProtection");
		
		PROJECTION = proj.toArray(new String[0]);
	}
	
	@Override
	protected BusinessData doInBackground(Void... params) {
		Cursor cursor = null;
		Cursor c = null;
		
		try {
			cursor = context.getContentResolver().query(
					Configuration.Business.CONTENT_URI,
					PROJECTION,
					null,
					null,
					null);
			
			// Only the first business row is read; a null cursor or an empty table yields null
			// instead of BusinessData.
			if (cursor != null && cursor.moveToNext()) {
				String name = cursor.getString(COL_NAME);
				String id = cursor.getString(COL_SERVER_ID);
				String vat = cursor.getString(COL_VAT_NUMBER);
				String address = cursor.getString(COL_ADDRESS);
				String settingsProtection = cursor.getString(COL_SETTINGS_PROTECTIOIN);

				List<KWL> keywordLists = new ArrayList<KWL>();
				c = context.getContentResolver().query(
						ch.torsatec.mdc.provider.config.Configuration.Keywords.CONTENT_URI,
						new String[] {
							"name",
							"keywordlist"
						}, 
						null,
						null,
						"name");
				while (c.moveToNext()) {
					// Rows without a keywordlist value are left out, so they get no index and no
					// entry in getKeywordListNames.
					if (c.isNull(1)) {
						continue;
					}
					String listName = c.getString(0);
					String[] kw = c.getString(1).split("##");
					KWL kwl = new KWL(listName, kw);
					keywordLists.add(kwl);
				}
				
				return new BusinessData(name, id, vat, address, settingsProtection, keywordLists);
			}
			return null;
		} finally {
			// Either cursor may still be null here; the NullPointerException from close is
			// swallowed like any other close failure.
			try {
				cursor.close();
			} catch (Exception e) {
				// ignore
			}
			try {
				c.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	public static class BusinessData {
		
		private final List<String> listNames;
		private final List<KWL> keywordLists;
		private final String name;
		private final String id;
		private final String vatNumber;
		private final String address;
		private final String settingsProtection;

		protected BusinessData(String name, String id, String vatNumber, String address, String settingsProtection, List<KWL> keywordLists) {
			super();
			this.name = name;
			this.id = id;
			this.vatNumber = vatNumber;
			this.address = address;
			this.keywordLists = keywordLists;
			this.settingsProtection = settingsProtection;
			
			listNames = new ArrayList<String>();
			for (KWL kwl : this.keywordLists) {
				listNames.add(kwl.listName);
			}
		}

		public String getName() {
			return name;
		}

		public String getId() {
			return id;
		}
		
		public String getVatNumber() {
			return vatNumber;
		}
		
		public String getAddress() {
			return address;
		}

		public List<String> getKeywordListNames() {
			return listNames;
		}

		/**
		 * Returns at once on a case-insensitive exact match; otherwise the last list whose name is
		 * a prefix of listName wins, and 0 if none is. With lists "Color" and "ColorExtra",
		 * "colorextra2" matches both as prefixes and gives 1. With no lists it still returns 0,
		 * and getKeywordList(0) then throws IndexOutOfBoundsException; hasKeywords tells this case
		 * apart.
		 */
		public int getKeywordListIndex(String listName) {
			int index = 0;
			for (int a=0;a<keywordLists.size();a++) {
				KWL kwl = keywordLists.get(a);
				if (kwl.listName.equalsIgnoreCase(listName)) {
					return a;
				}
				if (listName.toLowerCase().startsWith(kwl.listName.toLowerCase())) {
					index = a;
				}
			}
			return index;
		}

		public String[] getKeywordList(int index) {
			return keywordLists.get(index).keywords;
		}

		public boolean hasKeywords() {
			return !keywordLists.isEmpty();
		}
		
		public String getSettingsProtection() {
			return settingsProtection;
		}
		
	}
}
