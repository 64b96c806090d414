/*
 * Builds an HTML summary of one contract in a background task, starting from the contract URI
 * passed as the first execute argument. doInBackground loads contract, business and position data
 * through the loader classes. It then appends a header table (supplier, customer, order, third
 * party, related product), a title with the contract date, the contract's config values and
 * comment, one block per position, totals when a calculation rule applies, and a footer.
 * printConfig renders config rows sorted by priority. cleanHtml escapes free text and strips the
 * paragraph wrapper that Html.toHtml adds; the finished HTML string is the task's result.
 */
package ch.torsatec.mdc.reporting.contract;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannedString;

import ch.torsatec.common.mdcinterface.CalcRule;
import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.Need;
import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.contacts.Contacts;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.tasks.ConfigData;
import ch.torsatec.mdc.provider.tasks.ContractTypeData;
import ch.torsatec.mdc.provider.tasks.LoadBusinessTask;
import ch.torsatec.mdc.provider.tasks.LoadContractTask;
import ch.torsatec.mdc.provider.tasks.LoadPositionTask;
import ch.torsatec.mdc.reporting.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateSummaryTask extends AsyncTask<Uri, Void, String> {

	/**
	 * TDI indents label cells and TDR right-aligns numeric cells.
	 */
	private static final String TDI = "<td style=\"padding-left:6px;\">";
	private static final String TDR = "<td align=\"right\">";

	/**
	 * Always two decimals, for example 1234.5 gives "1,234.50"; separators follow the default
	 * locale.
	 */
	private static final NumberFormat PRICE_FMT = new DecimalFormat("###,###,##0.00");

	/**
	 * Up to two decimals with trailing zeros dropped, for example 2.50 gives "2.5" and 3.0 gives
	 * "3".
	 */
	private static final NumberFormat DECIMAL_FMT = new DecimalFormat("###,###,##0.##");

	private static final NumberFormat INTEGER_FMT = new DecimalFormat("###,###,##0");

	private static final DateFormat DATE_FMT = DateFormat.getDateInstance(DateFormat.MEDIUM);

	private static final DateFormat DATETIME_FMT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
			DateFormat.SHORT);

	/**
	 * Captures what lies between a leading <p…> tag and a trailing </p>. Without DOTALL, '.' does
	 * not match line breaks, so multi-line input fails to match and is returned unchanged by
	 * cleanHtml.
	 */
	private static final Pattern P = Pattern.compile("^\\s*\\<p.*\\>(.*)\\</p\\>\\s*$");

	private final Context context;

	CreateSummaryTask(Context context) {
		this.context = context;
	}

	@Override
	protected String doInBackground(Uri... uris) {

		// Only the first URI is used.
		LoadContractTask.ContractData d = LoadContractTask.getContractData(uris[0], context);
		ContractTypeData ct = d.getContractType();

		LoadBusinessTask.BusinessData b = LoadBusinessTask.getBusinessData(context);

		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
		sb.append("<html>");

		// head
		sb.append("<head>");
		sb.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
		sb.append("</head>");
		sb.append("<body>");

		// Reset before each address so the first line gets no leading <br>.
		String delim = "";

		// business
		sb.append("<table>");
		sb.append("<tr>");
		sb.append("<td>").append(context.getString(R.string.label_supplier)).append("</td><td><b>")
				.append(b.getName()).append("</b></td>");
		sb.append("</tr>");
		sb.append("<tr><td/><td>");
		delim = "";
		// Each newline becomes a <br>, for example "Street 1\nCity" gives "Street 1<br>City".
		for (String s : b.getAddress().split("\\n")) {
			sb.append(delim + s);
			delim = "<br>";
		}
		sb.append("</td>");
		sb.append("</tr>");

		// The reporter and resource rows appear only when their ids are set.
		if (d.getReporterId() != null) {
			sb.append("<tr><td/><td><b>").append(d.getReporterName()).append("</b></td></tr>");
		}
		if (d.getResourceId() != null) {
			sb.append("<tr><td/><td>").append(d.getResourceName()).append("</td></tr>");
		}

		sb.append("<tr><td>&nbsp;</td></tr>");

		// partner
		sb.append("<tr><td>").append(context.getString(R.string.label_customer)).append("</td><td><b>")
				.append(d.getPartnerName()).append("</b></td></tr>");
		sb.append("<tr><td/><td>");
		delim = "";
		for (String s : Contacts.getPostalAddress(d.getPartnerId(), context).split("\n")) {
			sb.append(delim + s);
			delim = "<br>";
		}
		sb.append("</td></tr>");

		sb.append("<tr><td>&nbsp;</td></tr>");

		// Auftrag
		if (d.getOrderName() != null) {
			sb.append("<tr><td>").append(context.getString(R.string.label_order)).append("</td><td><b>")
					.append(d.getOrderName()).append("</b></td></tr>");
		}

		// Fahrer
		if (d.getCarrierId() != null) {
			// The row label comes from the contract type rather than from a string resource.
			sb.append("<tr><td>").append(d.getContractType().getThirdPartyLabel()).append("</td><td>")
					.append(d.getCarrierName()).append("</td></tr>");
			sb.append("<tr><td/><td>");
			delim = "";
			for (String s : Contacts.getPostalAddress(d.getCarrierId(), context).split("\n")) {
				sb.append(delim + s);
				delim = "<br>";
			}
			sb.append("</td></tr>");
		}

		if (d.getRelatedProductId() != null) {
			sb.append("<tr><td>").append(context.getString(R.string.label_relatedproduct)).append("</td><td>")
					.append(d.getRelatedProductName()).append("</td></tr>");
		}

		sb.append("</table>");

		// Titel
		sb.append("<h2>");
		// The transport load and unload report types take precedence. Otherwise the contract type
		// kind picks the title, and unlisted kinds get no title text, leaving only the date.
		if (ct.getReportType() == ReportType.TRANSPORTATION_LOAD) {
			sb.append(context.getString(R.string.title_transportation_loading));
		} else if (ct.getReportType() == ReportType.TRANSPORTATION_UNLOAD) {
			sb.append(context.getString(R.string.title_transportation_unloading));
		} else {
			switch (ct.getContractTypeType()) {
			case DELIVERY_ADVICE:
				sb.append(context.getString(R.string.title_delivery_slip));
				break;
			case INVOICE:
				sb.append(context.getString(R.string.title_invoice));
				break;
			case CREDIT_CUSTOMER:
				sb.append(context.getString(R.string.title_credit_customer));
				break;
			default:
				break;
			}
		}

		sb.append(" " + DATE_FMT.format(d.getContractDate()));

		sb.append("</h2>");

		// ConfigDerten Kontrakt
		if (d.getConfigValues().getAll().length > 0) {

			sb.append("<table>");
			printConfig(sb, d.getConfigValues().getAll(), d.getContractType().getReportType());
			sb.append("</table>");
		}

		if (d.getComment() != null) {
			sb.append("<p>").append(cleanHtml(d.getComment())).append("</p>");
		}

		// Positionen
		LoadPositionTask.PositionData[] pd = LoadPositionTask.getPositions(d.getContractUri(), context);
		sb.append("<table>");
		for (LoadPositionTask.PositionData p : pd) {
			// Falls back to the product price when the position price is null or zero, for example
			// a position price of 0.0 and a product price of 12.5 gives 12.5.
			Double pricePerUnit = (p.getPricePerUnit() == null || p.getPricePerUnit() == 0.0) ? p
					.getProduct().getPricePerUnit() : p.getPricePerUnit();

			if (p.getQuantity() != null && pricePerUnit != null && pricePerUnit != 0.0) {
				p.getQuantity().doubleValue();
				pricePerUnit.doubleValue();
			}

			sb.append("<tr>");
			sb.append("<td><b>" + p.getName() + "</b></td>");
			if (p.getQuantity() != null) {
				sb.append(TDR).append(DECIMAL_FMT.format(p.getQuantity())).append("</td>");
				sb.append("<td>" + p.getUom() + "</td>");
				sb.append("</tr>");
			}

			// A description is shown only when its trimmed length exceeds 1, so " x " (trimmed to
			// "x") is omitted.
			if (p.getProduct().getDescriptionExternal() != null
					&& p.getProduct().getDescriptionExternal().trim().length() > 1) {
				sb.append("<tr><td/><td colspan=\"3\">")
						.append(cleanHtml(p.getProduct().getDescriptionExternal())).append("</td>");
				sb.append("</tr>");
			}

			ConfigData priceCfg = p.getConfigValues().getWithEditor(ConfigEditor.PRICE);

			// With a calculation rule, rows for unit price (after fallback), sales tax rate and
			// amount are printed. Otherwise only the position's own unit price is printed, and
			// only when a non-hidden PRICE config exists for this report type.
			if (ct.getCalculationRule() != CalcRule.NO_RULE) {
				sb.append("<tr>");
				sb.append(TDI).append(context.getString(R.string.label_price_per_unit)).append("</td>");
				sb.append(TDR).append(PRICE_FMT.format(pricePerUnit)).append("</td>");
				sb.append("<td>" + Preferences.getCurrency(context).getCurrencyCode() + "/"
						+ p.getUom() + "</td>");
				sb.append("</tr><tr>");

				sb.append(TDI).append(context.getString(R.string.label_salesTaxRate)).append("</td>");
				sb.append(TDR).append(DECIMAL_FMT.format(p.getProduct().getSalesTaxRate())).append(
						"</td>");
				sb.append("<td>%</td>");
				sb.append("</tr><tr>");

				sb.append(TDI).append(context.getString(R.string.label_amount)).append("</td>");
				sb.append(TDR).append(PRICE_FMT.format(p.getAmount())).append("</td>");
				sb.append("<td>" + Preferences.getCurrency(context).getCurrencyCode() + "</td>");
				sb.append("</tr>");

			} else if (priceCfg != null
					&& priceCfg.getNeed(ct.getReportType()) != Need.HIDDEN
					&& p.getPricePerUnit() != null) {
				sb.append("<tr>");
				sb.append(TDI).append(context.getString(R.string.label_price_per_unit)).append("</td>");
				sb.append(TDR).append(PRICE_FMT.format(p.getPricePerUnit())).append("</td>");
				sb.append("<td>").append(Preferences.getCurrency(context).getCurrencyCode()).append(
						"/").append(p.getUom()).append("</td>");
				sb.append("</tr>");
			}

			// Position config rows go into the same positions table, directly below that position.
			printConfig(sb, p.getConfigValues().getAll(), d.getContractType().getReportType());

			if (p.getAssignedEan() != null) {
				sb.append("<tr>");
				sb.append(TDI).append(context.getString(R.string.label_ean)).append("</td>");
				sb.append("<td>").append(p.getAssignedEan()).append("</td>");
				sb.append("</tr>");
			}

			if (p.getLocation() != null) {
				sb.append("<tr>");
				sb.append(TDI).append(context.getString(R.string.label_location)).append("</td>");
				sb.append("<td>").append(p.getLocationName()).append("</td>");
				sb.append("</tr>");
			}

		}

		sb.append("</table>");

		// Totals appear only when a calculation rule applies; a fixed placeholder stands in when
		// the business has no VAT number.
		if (ct.getCalculationRule() != CalcRule.NO_RULE) {
			sb.append("<table>");

			sb.append("<tr>");
			sb.append("<td><b>").append(context.getString(R.string.label_totalAmount)).append(
					"</b></td>");
			sb.append(TDR).append("<b>").append(PRICE_FMT.format(d.getTotalAmount()));
			sb.append(" ").append(Preferences.getCurrency(context).getCurrencyCode()).append(
					"</b></td>");
			sb.append("</tr><tr>");

			sb.append("<td>").append(context.getString(R.string.label_totalAmountIncludingTax)).append(
					"</td>");
			sb.append(TDR).append(PRICE_FMT.format(d.getTotalAmountIncludingTax())).append(" ");
			sb.append(Preferences.getCurrency(context).getCurrencyCode()).append("</td>");
			sb.append("</tr><tr>");

			sb.append("<td>").append(context.getString(R.string.label_vat_number)).append("</td>");
			sb
					.append("<td>")
					.append(b.getVatNumber() != null ? b.getVatNumber() : "MWST ???????")
					.append("</td>");
			sb.append("</tr>");

			sb.append("</table>");
		}

		// Footer
		sb.append("<p>" + context.getString(R.string.printing_footer) + "</p>");

		sb.append("</body>");
		sb.append("</html>");
		return sb.toString();
	}

	/**
	 * Sorts a clone, so the caller's array keeps its order. Arrays.sort on objects is stable, so
	 * equal priorities keep their original order, and lower priority values come first. Rows are
	 * skipped when hidden for the report type or when the value is null, and the label falls back
	 * to the config type.
	 */
	private void printConfig(StringBuilder sb, ConfigData[] ca, ReportType reportType) {

		ConfigData[] casorted = ca.clone();
		Arrays.sort(casorted, new Comparator<ConfigData>() {

			@Override
			public int compare(ConfigData lhs, ConfigData rhs) {

				return Short.valueOf(lhs.getPriority()).compareTo(Short.valueOf(rhs.getPriority()));
			}
		});

		for (ConfigData c : casorted) {
			if (c.getNeed(reportType) != Need.HIDDEN && c.getValue() != null) {
				sb.append("<tr>");
				sb.append(TDI).append(c.getLabel() != null ? c.getLabel() : c.getConfigType())
						.append("</td>");

				// Reverse lookup that shows the first map key whose value equals the stored value,
				// in map iteration order; "?" when no entry matches.
				if (c.hasValueMap()) {
					String value = "?";
					for (Map.Entry<String, Object> me : c.getValueMap().entrySet()) {
						if (me.getValue().equals(c.getValue())) {
							value = me.getKey();
							break;
						}
					}
					sb.append("<td>" + value + "</td>");

				} else {
					switch (c.getDataType()) {
					case BOOLEAN:
						sb.append("<td>").append(
								context.getString(((Boolean) c.getValue()).booleanValue() ? R.string.yes
										: R.string.no)).append("</td>");
						break;

					case DATETIME:
						Date d = (Date) c.getValue();
						Calendar cal = Calendar.getInstance();
						cal.setTime(d);

						// The time is shown only when some time field is nonzero in the default
						// time zone, so 00:00:00.000 prints as a date alone.
						if (cal.get(Calendar.HOUR_OF_DAY) != 0 || cal.get(Calendar.MINUTE) != 0
								|| cal.get(Calendar.SECOND) != 0 || cal.get(Calendar.MILLISECOND) != 0) {
							sb.append("<td>" + DATETIME_FMT.format(d) + "</td>");
						} else {
							sb.append("<td>" + DATE_FMT.format(d) + "</td>");
						}
						break;

					case DECIMAL:
						sb.append(TDR).append(DECIMAL_FMT.format(c.getValue())).append("</td>");
						break;

					case INTEGER:
						sb.append(TDR).append(INTEGER_FMT.format(c.getValue())).append("</td>");
						break;

					case STRING:
						// Strings are trimmed. Employee values are resolved to display names and
						// location values to location names, and only other strings are escaped
						// through cleanHtml.
						String val = ((String) c.getValue()).trim();
						if (c.getConfigEditor() == ConfigEditor.EMPLOYEE) {
							val = Contacts.getDisplayName(val, context);
						} else if (c.getConfigEditor() == ConfigEditor.LOCATION) {
							val = Products.getLocationName(val, context);
						} else {
							val = cleanHtml(val);
						}

						sb.append("<td colspan=\"2\">" + val + "</td>");
						break;

					default:
						sb.append("<td/>");
						break;
					}

					// The unit cell follows the value for every data type except value-mapped
					// configs.
					if (c.getUom() != null) {
						sb.append("<td>" + c.getUom() + "</td>");
					}
				}

				sb.append("</tr>");
			}

		}
	}

	/**
	 * Html.toHtml on a plain SpannedString escapes characters such as < and & and wraps the text
	 * in a paragraph. P then removes that wrapper, so "a<b" ends up as "a&lt;b" when the match
	 * succeeds.
	 */
	private static String cleanHtml(String html) {
		html = Html.toHtml(new SpannedString(html));
		Matcher m = P.matcher(html);
		return m.matches() ? m.group(1) : html;
	}
}
