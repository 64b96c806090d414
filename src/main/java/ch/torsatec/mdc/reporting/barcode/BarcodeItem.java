/*
 * Carries a scanned code, and what it resolved to, between Android components as a Parcelable.
 * writeToParcel writes a boolean array of eleven null flags, then only the non-null fields in a
 * fixed order, with enums stored as ordinals. CREATOR reads the flags and then the present fields
 * in that same order. Adding a field therefore means extending the flag array, the writes and the
 * reads together.
 */
package ch.torsatec.mdc.reporting.barcode;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class BarcodeItem implements Parcelable
{
	public final BarcodeType barcodeType;
	public final String rawCode;
	public final ObjectType objectType;
	public final String key;
	public final String name;
	public final String ean;
	public final String uom;
	public final String[] availableNames;
	public final String[] availableKeys;
	/**
	 * The constructor does not set these two fields; callers assign them afterwards, and the
	 * parcel round trip keeps them, including null.
	 */
	public Integer selectedItem;
	public Integer quantity;

	/**
	 * Builds an unresolved code: ObjectType.UNKNOWN, with every lookup field null.
	 */
	public static final BarcodeItem unknown(String rc, BarcodeType bt)
	{
		return new BarcodeItem(rc, bt, ObjectType.UNKNOWN, null, null, null, null, null, null);
	}

	public BarcodeItem(String rawCode, BarcodeType barcodeType, ObjectType objectType, String key, String name, String ean, String uom, String[] availableNames, String[] availableKeys)
	{
		this.rawCode = rawCode;
		this.objectType = objectType;
		this.barcodeType = barcodeType;
		this.key = key;
		this.name = name;
		this.ean = ean;
		this.uom = uom;
		this.availableNames = availableNames;
		this.availableKeys = availableKeys;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// For example, an item built by unknown("X", UNKNOWN) writes three false flags, then eight
		// true ones, followed by the string "X" and two ordinals.
		boolean[] nulls = new boolean[]{
				rawCode == null,
				barcodeType == null,
				objectType == null,
				key == null,
				name == null,
				ean == null,
				uom == null,
				availableNames == null,
				availableKeys == null,
				selectedItem == null,
				quantity == null
		};

		dest.writeBooleanArray(nulls);

		if (rawCode != null) dest.writeString(rawCode);
		// The stored ordinals depend on the enum's declaration order, so reordering the constants
		// changes which value a reader maps them back to.
		if (barcodeType != null) dest.writeInt(barcodeType.ordinal());
		if (objectType != null) dest.writeInt(objectType.ordinal());
		if (key != null) dest.writeString(key);
		if (name != null) dest.writeString(name);
		if (ean != null) dest.writeString(ean);
		if (uom != null) dest.writeString(uom);
		if (availableNames != null) dest.writeStringArray(availableNames);
		if (availableKeys != null) dest.writeStringArray(availableKeys);
		if (selectedItem != null) dest.writeInt(selectedItem);
		if (quantity != null) dest.writeInt(quantity);

	}

	public static final Parcelable.Creator<BarcodeItem> CREATOR = new Parcelable.Creator<BarcodeItem>()
	{
		public BarcodeItem createFromParcel(Parcel in)
		{
			boolean[] nulls = in.createBooleanArray();

			String rawCode = nulls[0] ? null : in.readString();
			// An ordinal outside the enum's range makes values()[...] throw
			// ArrayIndexOutOfBoundsException.
			BarcodeType barcodeType = nulls[1] ? null : BarcodeType.values()[in.readInt()];
			ObjectType objectType = nulls[2] ? null : ObjectType.values()[in.readInt()];
			String key = nulls[3] ? null : in.readString();
			String name = nulls[4] ? null : in.readString();
			String ean = nulls[5] ? null : in.readString();
			String uom = nulls[6] ? null : in.readString();
			String[] availableNames = nulls[7] ? null :in.createStringArray();
			String[] availableKeys = nulls[8] ? null :in.createStringArray();
			Integer selectedItem = nulls[9] ? null : in.readInt();
			Integer quantity = nulls[10] ? null : in.readInt();

			BarcodeItem item = new BarcodeItem(rawCode, barcodeType, objectType, key, name, ean, uom, availableNames, availableKeys);
			item.selectedItem = selectedItem;
			item.quantity = quantity;

			return item;
		}

		public BarcodeItem[] newArray(int size)
		{
			return new BarcodeItem[size];
		}
	};


	public enum ObjectType
	{
		PRODUCT,
		LOCATION,
		UNKNOWN
	}

	public enum BarcodeType
	{
		CODE_39,
		EAN_13,
		EAN_128,
		DATA_MATRIX,
		UNKNOWN
	}


}
