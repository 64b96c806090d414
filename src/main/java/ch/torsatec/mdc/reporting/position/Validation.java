/*
 * Validates a loaded position against its contract's report type and returns a Result holding a
 * validity flag and a message of fault lines. validate first checks the quantity, price, discount
 * and name columns of the position, using their config entries only for need and label. It then
 * walks every other config entry for presence and limits. Every fault goes through line, so all
 * lines share the prefix; required and label serve both phases.
 */
package ch.torsatec.mdc.reporting.position;

import android.content.Context;

import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.Need;
import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.provider.tasks.ConfigData;
import ch.torsatec.mdc.provider.tasks.LoadContractTask;
import ch.torsatec.mdc.provider.tasks.LoadPositionTask;
import ch.torsatec.mdc.reporting.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Checks a position before it is closed, by the need of its fields under the contract's report
 * type: a required value must be there, and values must keep their limits. Each fault is one
 * line of the message, starting with the given prefix (e.g. the product's name).
 */
public final class Validation {

	/**
	 * Up to two decimals with grouped thousands, so with English symbols 1234.5 prints as 1,234.5
	 * and 7.0 prints as 7.
	 */
	private static final NumberFormat NF = new DecimalFormat("###,###,##0.##");

	/**
	 * isValid is true exactly when the message is empty; otherwise the message has one
	 * newline-terminated line per fault.
	 */
	public static final class Result {
		public final boolean isValid;
		public final String message;

		Result(boolean isValid, StringBuilder message) {
			this.isValid = isValid;
			this.message = message.toString();
		}
	}

	private Validation() {
	}

	/**
	 * A missing position or contract type is invalid with an empty message (nothing to tell).
	 */
	public static Result validate(String prefix, LoadPositionTask.PositionData position,
			LoadContractTask.ContractData contract, Context context) {
		StringBuilder errors = new StringBuilder();
		if (position == null || contract == null || contract.getContractType() == null) {
			return new Result(false, errors);
		}
		ReportType reportType = contract.getContractType().getReportType();

		// system fields: their values are columns of the position; without a quantity field the
		// quantity is required
		ConfigData quantityCfg = position.getConfigValues().getWithEditor(ConfigEditor.QUANTITY);
		Need quantityNeed = quantityCfg != null ? quantityCfg.getNeed(reportType) : Need.REQUIRED;
		String quantityLabel = quantityCfg != null && quantityCfg.getLabel() != null ? quantityCfg.getLabel()
				: context.getString(R.string.label_quantity);
		Double quantity = position.getQuantity();
		if (quantity == null) {
			if (quantityNeed == Need.REQUIRED) {
				line(errors, prefix, context.getString(R.string.err_required_value_missing, quantityLabel));
			}
		} else {
			// Each bound is chosen separately, and a disposed value overrides the product's. With
			// disposed min 5, no disposed max and product max 20, a quantity of 3 gives one min
			// line showing 5.
			Double min = position.getDisposedMinQuantity() != null ? position.getDisposedMinQuantity()
					: position.getProduct().getMinQuantity();
			Double max = position.getDisposedMaxQuantity() != null ? position.getDisposedMaxQuantity()
					: position.getProduct().getMaxQuantity();
			if (min != null && quantity < min) {
				line(errors, prefix, context.getString(R.string.err_minvalue, quantityLabel, NF.format(min)));
			}
			if (max != null && quantity > max) {
				line(errors, prefix, context.getString(R.string.err_maxvalue, quantityLabel, NF.format(max)));
			}
		}
		// Unlike quantity, these fields count as required only when a config entry exists and says
		// so; the value checked is the position's own column.
		required(errors, prefix, position.getConfigValues().getWithEditor(ConfigEditor.PRICE), position.getPricePerUnit(), reportType, context);
		required(errors, prefix, position.getConfigValues().getWithEditor(ConfigEditor.DISCOUNT), position.getDiscountPercent(), reportType, context);
		required(errors, prefix, position.getConfigValues().getWithEditor(ConfigEditor.POSITION_NAME), position.getName(), reportType, context);

		// The four system editors were checked above from the position's columns, so the loop
		// skips them and uses only each entry's own value.
		for (ConfigData cdata : position.getConfigValues().getAll()) {
			switch (cdata.getConfigEditor()) {
				case QUANTITY:
				case PRICE:
				case DISCOUNT:
				case POSITION_NAME:
					continue;
				default:
					break;
			}
			required(errors, prefix, cdata, cdata.getValue(), reportType, context);
			Object value = cdata.getValue();
			String label = label(cdata);
			// A null value is neither String nor Number, so after the required check it adds no
			// limit lines.
			if (value instanceof String) {
				int length = ((String) value).length();
				if (cdata.getMinLen() != null && length < cdata.getMinLen()) {
					line(errors, prefix, context.getString(R.string.err_minlen, label, cdata.getMinLen()));
				}
				if (cdata.getMaxLen() != null && length > cdata.getMaxLen()) {
					line(errors, prefix, context.getString(R.string.err_maxlen, label, cdata.getMaxLen()));
				}
			} else if (value instanceof Number) {
				// Numbers are held to the same min and max fields as string lengths: with min 3,
				// the value 2.5 yields a min line and 4 passes.
				double number = ((Number) value).doubleValue();
				if (cdata.getMinLen() != null && number < cdata.getMinLen()) {
					line(errors, prefix, context.getString(R.string.err_minvalue, label, cdata.getMinLen()));
				}
				if (cdata.getMaxLen() != null && number > cdata.getMaxLen()) {
					line(errors, prefix, context.getString(R.string.err_maxvalue, label, cdata.getMaxLen()));
				}
			}
		}
		return new Result(errors.length() == 0, errors);
	}

	private static void required(StringBuilder errors, String prefix, ConfigData cdata, Object value,
			ReportType reportType, Context context) {
		// No config entry means no requirement, and an entry that is not REQUIRED passes a null
		// value.
		if (cdata != null && value == null && cdata.getNeed(reportType) == Need.REQUIRED) {
			line(errors, prefix, context.getString(R.string.err_required_value_missing, label(cdata)));
		}
	}

	private static String label(ConfigData cdata) {
		// Falls back to the config type when no label is set.
		return cdata.getLabel() != null ? cdata.getLabel() : cdata.getConfigType();
	}

	private static void line(StringBuilder errors, String prefix, String message) {
		// Every line ends with a newline, so a non-empty message always ends with one.
		errors.append(prefix).append(message).append('\n');
	}
}
