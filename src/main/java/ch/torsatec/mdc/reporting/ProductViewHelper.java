/*
 * Turns a loaded product into label/value rows. displayProductDetails clears the container, adds
 * the fixed attributes in a set order, then adds one row per visible configuration value. Every
 * row goes through addRow, where rows labelled by resource id drop null values. Numbers use shared
 * static formats, and quantities get the product's unit appended.
 */
package ch.torsatec.mdc.reporting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.torsatec.common.mdcinterface.Need;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.tasks.ConfigData;
import ch.torsatec.mdc.provider.tasks.LoadLocationTask;
import ch.torsatec.mdc.provider.tasks.LoadProductTask;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Map;

/**
 * Fills the detail view of a product (layout product_detail, a vertical LinearLayout) with one
 * label/value row (layout product_detail_row) for each product attribute that has a value.
 */
public final class ProductViewHelper {

	/**
	 * Up to two decimals with no trailing zeros, grouped by thousands, e.g. 1234.5 gives 1,234.5
	 * and 2.0 gives 2; the separators follow the default locale.
	 */
	private static final NumberFormat DECIMAL_FMT = new DecimalFormat("###,###,##0.##");
	/**
	 * Always two decimals, e.g. 2 gives 2.00.
	 */
	private static final NumberFormat PRICE_FMT = new DecimalFormat("###,###,##0.00");
	private static final DateFormat DATE_FMT = DateFormat.getDateInstance(DateFormat.MEDIUM);

	private ProductViewHelper() {
	}

	/**
	 * Replaces the rows of detailView by those of the product; no rows when the product could not
	 * be loaded (null).
	 */
	public static void displayProductDetails(LoadProductTask.ProductData product, ViewGroup detailView) {
		// Cleared first so repeated calls do not stack rows from an earlier product, and so a null
		// product leaves the view empty.
		detailView.removeAllViews();
		if (product == null) {
			return;
		}
		Context ctx = detailView.getContext();
		// An absent unit becomes an empty string so the quantity texts never show null, e.g. a
		// price of 3.5 with no unit reads 3.50 followed by the currency code and a bare slash.
		String uom = product.getUom() != null ? product.getUom() : "";

		addRow(detailView, R.string.label_product_number, product.getAlternateNumber());
		addRow(detailView, R.string.label_serialnumber, product.getSerialNumber());
		addRow(detailView, R.string.label_ean, product.getEan());
		if (product.getPricePerUnit() != null) {
			addRow(detailView, R.string.label_price_per_unit, PRICE_FMT.format(product.getPricePerUnit()) + " "
					+ Preferences.getCurrency(ctx).getCurrencyCode() + "/" + uom);
		}
		if (product.getSalesTaxRate() != null) {
			addRow(detailView, R.string.label_salesTaxRate, DECIMAL_FMT.format(product.getSalesTaxRate()) + " %");
		}
		if (product.getMinQuantity() != null) {
			addRow(detailView, R.string.label_min_quantity, DECIMAL_FMT.format(product.getMinQuantity()) + " " + uom);
		}
		if (product.getMaxQuantity() != null) {
			addRow(detailView, R.string.label_max_quantity, DECIMAL_FMT.format(product.getMaxQuantity()) + " " + uom);
		}
		addRow(detailView, R.string.label_owner, product.getOwnerName());
		addRow(detailView, R.string.label_responsible, product.getResponsibleName());
		LoadLocationTask.LocationData[] locations = product.getLocations();
		if (locations != null && locations.length > 0) {
			StringBuilder names = new StringBuilder();
			for (LoadLocationTask.LocationData location : locations) {
				// The separator goes only before the second and later names, so two locations give
				// A, B.
				names.append(names.length() > 0 ? ", " : "").append(location.getName());
			}
			addRow(detailView, R.string.label_location, names.toString());
		}
		addRow(detailView, R.string.label_birthdate, format(product.getBirthDate()));
		addRow(detailView, R.string.label_gender, product.getGender());
		addRow(detailView, R.string.label_breed, product.getBreed());
		if (product.getLastWeight() != null) {
			addRow(detailView, R.string.label_last_weight, DECIMAL_FMT.format(product.getLastWeight()) + " " + uom
					+ (product.getLastWeightingDate() != null ? " (" + format(product.getLastWeightingDate()) + ")" : ""));
		}
		// The row is shown when either part exists; with only a date, the text starts with a space
		// and the date in parentheses.
		if (product.getLastCalfNr() != null || product.getLastCalfingDate() != null) {
			addRow(detailView, R.string.label_last_calf, (product.getLastCalfNr() != null ? product.getLastCalfNr() : "")
					+ (product.getLastCalfingDate() != null ? " (" + format(product.getLastCalfingDate()) + ")" : ""));
		}
		addRow(detailView, R.string.label_mother, product.getMotherNr());
		addRow(detailView, R.string.label_description, product.getDescriptionExternal());
		addRow(detailView, R.string.label_description_internal, product.getDescriptionInternal());

		for (ConfigData cd : product.getConfigData().getAll()) {
			// Null values and HIDDEN needs are skipped. A missing label falls back to the config
			// type.
			if (cd.getValue() == null || cd.getNeed() == Need.HIDDEN) {
				continue;
			}
			addRow(detailView, cd.getLabel() != null ? cd.getLabel() : cd.getConfigType(), configValue(cd, ctx));
		}
	}

	private static String configValue(ConfigData cd, Context ctx) {
		Object value = cd.getValue();
		// A value map gives display keys for stored values. The first key whose value equals the
		// stored one is returned as it is, without the unit.
		if (cd.hasValueMap()) {
			for (Map.Entry<String, Object> entry : cd.getValueMap().entrySet()) {
				if (entry.getValue().equals(value)) {
					return entry.getKey();
				}
			}
		}
		String text;
		// Otherwise the text depends on the value's type: booleans become the yes/no strings,
		// dates use the medium style, doubles use DECIMAL_FMT, and anything else uses toString.
		// The unit is then appended if set.
		if (value instanceof Boolean) {
			text = ctx.getString((Boolean) value ? R.string.yes : R.string.no);
		} else if (value instanceof Date) {
			text = format((Date) value);
		} else if (value instanceof Double) {
			text = DECIMAL_FMT.format(value);
		} else {
			text = value.toString();
		}
		return cd.getUom() != null ? text + " " + cd.getUom() : text;
	}

	private static String format(Date date) {
		return date != null ? DATE_FMT.format(date) : null;
	}

	/**
	 * Rows labelled by resource id are skipped when the value is null; the String-label variant
	 * always adds its row.
	 */
	private static void addRow(ViewGroup detailView, int labelId, String value) {
		if (value != null) {
			addRow(detailView, detailView.getContext().getString(labelId), value);
		}
	}

	private static void addRow(ViewGroup detailView, String label, String value) {
		// Inflated against the container but not attached, so it gets the container's layout
		// parameters; it is then added once at the end.
		View row = LayoutInflater.from(detailView.getContext()).inflate(R.layout.product_detail_row, detailView, false);
		((TextView) row.findViewById(R.id.label)).setText(label);
		((TextView) row.findViewById(R.id.text)).setText(value);
		detailView.addView(row);
	}
}
