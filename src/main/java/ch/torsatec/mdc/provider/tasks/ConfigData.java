/*
 * Holds one configuration entry read from a content provider row whose column layout is fixed by
 * PROJECTION and the COL_ indexes. The constructor decodes the row once. Enum columns are stored
 * as ordinals, the value comes from the single column that matches the data type, and nullable
 * columns become null. getValueMap turns JSON text (an object or an array) into an ordered map.
 * getNeed picks the load or unload need override for a report type and otherwise falls back to the
 * general need.
 */
package ch.torsatec.mdc.provider.tasks;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.DataType;
import ch.torsatec.common.mdcinterface.Need;
import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.common.SupportHelper;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ConfigData {
	
	/**
	 * These indexes must match the order of PROJECTION; a cursor built with another projection
	 * would decode the wrong columns.
	 */
	public static final int COL_CONFIG_TYPE = 0;
	public static final int COL_PRIORITY = 1;
	public static final int COL_DATA_TYPE = 2;
	public static final int COL_BOOLEAN_VALUE = 3;
	public static final int COL_STRING_VALUE = 4;
	public static final int COL_INTEGER_VALUE = 5;
	public static final int COL_DECIMAL_VALUE = 6;
	public static final int COL_DATETIME_VALUE = 7;
	public static final int COL_CONFIG_EDITOR = 8;
	public static final int COL_LABEL = 9;
	public static final int COL_NEED = 10;
	public static final int COL_NEED_LOAD = 11;
	public static final int COL_NEED_UNLOAD = 12;
	public static final int COL_UOM = 13;
	public static final int COL_VALUE_MAP = 14;
	public static final int COL_LAST_ENTERED_AS_DEFAULT = 15;
	public static final int COL_MIN_LEN = 16;
	public static final int COL_MAX_LEN = 17;
	public static final int COL_INPUT_MASK = 18;
	

	public static final String CONFIG_TYPE = "configType";
	public static final String PRIORITY = "priority";
	public static final String DATA_TYPE = "datatype";
	public static final String BOOLEAN_VALUE = "booleanValue";
	public static final String STRING_VALUE = "stringValue";
	public static final String INTEGER_VALUE = "integerValue";
	public static final String DECIMAL_VALUE = "decimalValue";
	public static final String DATETIME_VALUE = "datetimeValue";
	public static final String CONFIG_EDITOR = "configEditor";
	public static final String LABEL = "label";
	public static final String NEED = "need";
	public static final String NEED_LOAD = "needL";
	public static final String NEED_UNLOAD = "needU";
	public static final String UOM = "uom";
	public static final String VALUE_MAP = "valueMap";
	public static final String LAST_ENTERED_AS_DEFAULT = "lastEnteredAsDefault";
	public static final String MIN_LEN = "minLen";
	public static final String MAX_LEN = "maxLen";
	public static final String INPUT_MASK = "inputMask";
	
	/**
	 * The order here fixes the COL_ indexes above: CONFIG_TYPE is column 0 and INPUT_MASK is
	 * column 18. Changing one means changing the other.
	 */
	public static final String[] PROJECTION = {
		CONFIG_TYPE, PRIORITY, DATA_TYPE,
		BOOLEAN_VALUE, STRING_VALUE, INTEGER_VALUE,
		DECIMAL_VALUE, DATETIME_VALUE, CONFIG_EDITOR,
		LABEL, NEED, NEED_LOAD, NEED_UNLOAD, UOM, VALUE_MAP, LAST_ENTERED_AS_DEFAULT, MIN_LEN, MAX_LEN, INPUT_MASK
	};

	/**
	 * Pads array indexes to three digits so the string sort in getValueMap keeps array order:
	 * "002#x" sorts before "010#y". This holds for indexes 0 to 999.
	 */
	private static final DecimalFormat NF = new DecimalFormat("000");

	
	private static final String TAG = ConfigData.class.getSimpleName();
	
	private final String configType;
	private final short priority;
	private final DataType dataType;
	/**
	 * Holds a Boolean, String, Integer, Double or Date according to dataType. It is null when the
	 * matching column is null or the type has no value column.
	 */
	private final Object value;
	private final ConfigEditor configEditor;
	private final String label;
	private final Need need;
	private final Need needU;
	private final Need needL;
	private final String uom;
	private final String inputMask;
	private final String valueMap;
	private final Integer minLen;
	private final Integer maxLen;
	private boolean lastEnteredAsDefault;
	private final Uri uri;
	
	/**
	 * The cursor must sit on a row read with PROJECTION. It is neither moved nor closed here, so
	 * the caller keeps ownership and iteration.
	 */
	public ConfigData(Uri baseUri, Cursor cursor) {
		
		configType = cursor.getString(COL_CONFIG_TYPE);
		priority = cursor.getShort(COL_PRIORITY);
		// Decodes the stored ordinal; a value outside DataType's range throws
		// ArrayIndexOutOfBoundsException. The editor and need columns below are decoded the same
		// way.
		dataType = DataType.values()[cursor.getInt(COL_DATA_TYPE)];
		switch (dataType) {
			case BOOLEAN:
				if (cursor.isNull(COL_BOOLEAN_VALUE)) {
					value = null;
				} else {
					// Only 1 means true; 0 or any other integer gives false.
					value = cursor.getInt(COL_BOOLEAN_VALUE) == 1;
				}
				break;
			case STRING:
				if (cursor.isNull(COL_STRING_VALUE)) {
					value = null;
				} else {
					value = cursor.getString(COL_STRING_VALUE);
				}
				break;
			case INTEGER:
				if (cursor.isNull(COL_INTEGER_VALUE)) {
					value = null;
				} else {
					value = cursor.getInt(COL_INTEGER_VALUE);
				}
				break;
			case DECIMAL:
				if (cursor.isNull(COL_DECIMAL_VALUE)) {
					value = null;
				} else {
					value = cursor.getDouble(COL_DECIMAL_VALUE);
				}
				break;
			case DATETIME:
				if (cursor.isNull(COL_DATETIME_VALUE)) {
					value = null;
				} else {
					value = new Date(cursor.getLong(COL_DATETIME_VALUE));
				}
				break;
			// Other DataType constants carry no value.
			default:
				value = null;
		}
		configEditor = ConfigEditor.values()[cursor.getInt(COL_CONFIG_EDITOR)];
		label = !cursor.isNull(COL_LABEL) ? cursor.getString(COL_LABEL) : null;
		need = Need.values()[cursor.getInt(COL_NEED)];
		// The load and unload needs are optional overrides; null makes getNeed(ReportType) fall
		// back to need.
		needL = cursor.isNull(COL_NEED_LOAD) ? null : Need.values()[cursor.getInt(COL_NEED_LOAD)];
		needU = cursor.isNull(COL_NEED_UNLOAD) ? null : Need.values()[cursor.getInt(COL_NEED_UNLOAD)];
		uom = cursor.isNull(COL_UOM) ? null : cursor.getString(COL_UOM);
		inputMask = cursor.isNull(COL_INPUT_MASK) ? null : cursor.getString(COL_INPUT_MASK);
		valueMap = cursor.isNull(COL_VALUE_MAP) ? null : cursor.getString(COL_VALUE_MAP);
		minLen = cursor.isNull(COL_MIN_LEN) ? null : cursor.getInt(COL_MIN_LEN);
		maxLen = cursor.isNull(COL_MAX_LEN) ? null : cursor.getInt(COL_MAX_LEN);
		// A null column counts as false.
		lastEnteredAsDefault = cursor.isNull(COL_LAST_ENTERED_AS_DEFAULT) ? false : cursor.getInt(COL_LAST_ENTERED_AS_DEFAULT) == 1;
		
		// For example, a base uri ending in "/config" with configType "weight" gives a uri ending
		// in "/config/weight".
		uri = Uri.withAppendedPath(baseUri, configType);
		
	}
	

	/**
	 * @return the configType
	 */
	public String getConfigType() {
		return configType;
	}
	/**
	 * @return the priority
	 */
	public short getPriority() {
		return priority;
	}
	/**
	 * @return the dataType
	 */
	public DataType getDataType() {
		return dataType;
	}
	/**
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}
	/**
	 * @return the configEditor
	 */
	public ConfigEditor getConfigEditor() {
		return configEditor;
	}
	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}
	/**
	 * @return the need
	 */
	public Need getNeed() {
		return need;
	}
	
	public Need getNeedU() {
		return needU;
	}
	
	public Need getNeedL() {
		return needL;
	}
	
	public Integer getMinLen() {
		return minLen;
	}
	public Integer getMaxLen() {
		return maxLen;
	}
	public String getInputMask() {
		return inputMask;
	}
	
	
	
	
	public String getUom() {
		return uom;
	}
	
	/**
	 * Checks only that raw text is present; the text can still parse to an empty map.
	 */
	public boolean hasValueMap() {
		return valueMap != null;
	}
	
	public boolean isLastEnteredAsDefault() {
		return lastEnteredAsDefault;
	}
	
	/**
	 * Parses the stored JSON text on every call; the result is not cached.
	 */
	public Map<String, Object> getValueMap() {
		if (valueMap == null) {
			return Collections.emptyMap();
		}
		
		try {
			
			// The text may hold a JSON object or array. toJSONObject turns an array into an object
			// whose keys carry a position prefix.
			Object tok = new JSONTokener(valueMap).nextValue();
			JSONObject obj = toJSONObject(tok);
			// An empty object or array makes names() return null. The exception this causes is
			// caught below and yields an empty map.
			String[] keys = new String[obj.names().length()];
			Iterator<String> it = obj.keys();
			int i = 0;
			while (it.hasNext()) {
				keys[i++] = it.next();
			}
			
			// Sorting gives the map its order: object keys come out alphabetically, and
			// array-derived keys come out by their zero-padded index, so array order is kept.
			Arrays.sort(keys);
			
			
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			for (String k : keys) {
				// Keeps only the part after the last '#': "001#Red" becomes "Red", and a key
				// without '#' is kept whole. Object keys "a#x" and "b#x" both become "x", and the
				// later one in sort order wins.
				String[] n = k.split("#");
				String kk = n[n.length-1];
				
				Object v;
				// Each value is read with the getter for dataType. With STRING type, the array
				// ["A","B"] yields {A=A, B=B}, because each element is both key and value.
				switch (dataType) {
					case STRING:
						v = obj.getString(k);
						break;
					case INTEGER:
						v = obj.getInt(k);
						break;
					case DECIMAL:
						v = obj.getDouble(k);
						break;
					default:
						// BOOLEAN, DATETIME and any other type throw here, and the catch below
						// turns that into an empty map.
						throw new UnsupportedOperationException("datatype " + dataType.name() + " not supported for valueMap");
				}
				
				result.put(kk, v);
			}
			
			return result;
		} catch (Exception e) {
			RuntimeException re = new RuntimeException("could not parse valueMap of " + configType, e);
			Log.w(TAG, re);
			SupportHelper.submitException(TAG, re);
			return Collections.emptyMap();
		}
	}
	
	private static JSONObject toJSONObject(Object src) throws JSONException {
		if (src instanceof JSONObject) {
			return (JSONObject) src;
		}
		
		// Input that is neither an object nor an array, such as a bare string or number, fails
		// this cast; getValueMap catches the exception.
		JSONArray a = (JSONArray) src;
		JSONObject obj = new JSONObject();
		for (int i = 0; i < a.length(); ++i) {
			// The element's string form becomes the key text, and its original value is stored.
			// For example, [5,7] gives keys "000#5" and "001#7".
			String key = NF.format(i) + "#" + a.getString(i);
			obj.put(key, a.get(i));
		}
		
		return obj;
	}
	
	/**
	 * Load reports use needL and unload reports use needU when set. Any other report type, or a
	 * missing override, returns the general need.
	 */
	public Need getNeed(ReportType reportType) {
		Need need = null;
		switch (reportType) {
			case TRANSPORTATION_LOAD:
				if (needL != null) {
					need = needL;
				} else {
					need = this.need;
				}
				break;
			case TRANSPORTATION_UNLOAD:
				if (needU != null) {
					need = needU;
				} else {
					need = this.need;
				}
				break;
			default:
				need = this.need;
				break;
		}
		
		return need;
	}
	
	/**
	 * A null reportType uses the general need directly, because switching on a null enum in
	 * getNeed would throw NullPointerException.
	 */
	public boolean isInput(ReportType reportType) {
		Need need = reportType == null ? this.need : getNeed(reportType);
		// Only OPTIONAL and REQUIRED count as input; every other Need constant does not.
		return need == Need.OPTIONAL || need == Need.REQUIRED;
	}
	
	
	
	@Override
	public String toString() {
		// Any exception while building the text falls back to Object's default string.
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(configType);
			if (label != null) {
				sb.append(" lbl:" + label);
			}
			sb.append(" need:" + need.name());
			sb.append(" prio:" + priority);
			sb.append(" type:" + dataType.name());
			sb.append(" editor:" + configEditor.name());
			sb.append(" lastEnteredAsDefault:" + Boolean.toString(lastEnteredAsDefault));
			sb.append(" value: ");
			if (value == null) {
				sb.append("NULL");
			} else {
				sb.append(value.toString());
			}
			
			return sb.toString();
		} catch (Exception e) {
			return super.toString();
		}
	}


	public Uri getUri() {
		return uri;
	}

}
