/*
 * Prints one contract as a formatted slip on a Star receipt printer, off the UI thread, and then
 * reports any printer error on the UI thread. The background step loads the contract, business
 * data and positions, opens the printer, and prints the logo, header blocks, title, contract
 * settings, each position, the totals and the footer before closing the printer. The printConfig
 * helper prints the setting rows for both the contract and each position, and fill pads numbers so
 * they line up in fixed columns under the tab stops. The result is 0 on success; on failure it is
 * the string resource id carried by the PrinterException, which onPostExecute shows in a dialog.
 */
package ch.torsatec.mdc.reporting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import ch.torsatec.common.mdcinterface.CalcRule;
import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.Need;
import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.common.printing.StarPrinter;
import ch.torsatec.mdc.common.printing.StarPrinter.PrinterException;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.widget.MdcAlertDialogBuilder;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contacts.Contacts;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.tasks.ConfigData;
import ch.torsatec.mdc.provider.tasks.ContractTypeData;
import ch.torsatec.mdc.provider.tasks.LoadBusinessTask;
import ch.torsatec.mdc.provider.tasks.LoadBusinessTask.BusinessData;
import ch.torsatec.mdc.provider.tasks.LoadContractTask;
import ch.torsatec.mdc.provider.tasks.LoadContractTask.ContractData;
import ch.torsatec.mdc.provider.tasks.LoadPositionTask;
import ch.torsatec.mdc.provider.tasks.LoadPositionTask.PositionData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * Takes the contract Uri as input and returns an Integer status code that onPostExecute reads.
 */
public class PrintDeliverySlipTask extends AsyncTask<Uri, Void, Integer> {

	/**
	 * Uses the default locale's symbols, as the DecimalFormat instances below do, so fill splits
	 * their output on the same decimal separator they write.
	 */
	private static final DecimalFormatSymbols DECIMAL_SYMBOLS = new DecimalFormatSymbols();
	private static final DateFormat DATE_FMT = DateFormat.getDateInstance(DateFormat.MEDIUM);
	/**
	 * Shows up to two decimals and drops trailing zeros, so 2.50 prints as "2.5" and 3 prints as
	 * "3"; PRICE_FMT always shows two decimals.
	 */
	private static final NumberFormat DECIMAL_FMT = new DecimalFormat("###,###,##0.##");
	private static final NumberFormat PRICE_FMT = new DecimalFormat("###,###,##0.00");
	private static final NumberFormat INTEGER_FMT = new DecimalFormat("###,###,##0");
	private static final DateFormat DATETIME_FMT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
	private static final String TAG = PrintDeliverySlipTask.class.getSimpleName();
	
	private final Context context;
	
	public PrintDeliverySlipTask(Context context) {
		this.context = context;
	}
	
	@Override
	protected Integer doInBackground(Uri... params) {
		// Only the first Uri is used; any further arguments are ignored.
		Uri contractUri = params[0];
		ContractData contract = LoadContractTask.getContractData(contractUri, context);
		ContractTypeData contractType = contract.getContractType();
		BusinessData business = LoadBusinessTask.getBusinessData(context);

		// The logo is read from the configuration provider as a stream under the business id.
		Uri businessLogoUri = Uri.withAppendedPath(Configuration.Business.CONTENT_URI, business.getId());
		
		StarPrinter printer = new StarPrinter();
		try {
			// The printer must be opened and initialised before any output; a PrinterException
			// from any later step jumps to the catch block, which closes the printer.
			printer.open(Preferences.getPrintingDevice(context));
			printer.initPrinter();
			
			// print logo on top of document
			InputStream logoSteam = null;
			try {
				// If there is no logo, a FileNotFoundException is thrown here and swallowed, so
				// the slip still prints without a logo.
				logoSteam = context.getContentResolver().openInputStream(businessLogoUri);
				printer.printBitmap(logoSteam);
			} catch (FileNotFoundException e) {
			} finally {
				// The stream is closed in finally whether or not printing the bitmap succeeded,
				// and a close failure is ignored.
				if (logoSteam != null) {
					try {
						logoSteam.close();
					} catch (IOException e) {
					}
				}
			}
			
			// print header information, business address
			printer.setTabs(new int[]{16});
			printer.setMode(StarPrinter.Font.MEDIUM, StarPrinter.Size.NORMAL, StarPrinter.Bold.OFF);
			// The label ends with a tab so the name and each address line, which start with a tab,
			// line up at the single stop set just above.
			printer.print(context.getString(R.string.label_supplier) + "\t");
			printer.setMode(StarPrinter.Font.LARGE, StarPrinter.Size.NORMAL, StarPrinter.Bold.ON);
			printer.println(business.getName());
			printer.setMode(StarPrinter.Font.MEDIUM, StarPrinter.Size.NORMAL, StarPrinter.Bold.OFF);
			
			for (String line: business.getAddress().split("\\n")) {
				printer.println("\t" + line);
			}

			// print header information, reporter and resource
			if (contract.getReporterId() != null) {
				printer.setMode(StarPrinter.Font.MEDIUM, StarPrinter.Size.NORMAL, StarPrinter.Bold.ON);				
				// The reporter name prints in bold only when a reporter id is set; the resource
				// line below prints in normal weight.
				printer.println("\t" + contract.getReporterName());
				printer.setMode(StarPrinter.Font.MEDIUM, StarPrinter.Size.NORMAL, StarPrinter.Bold.OFF);
			}
			if (contract.getResourceId() != null) {
				printer.println("\t" + contract.getResourceName());
			}
			printer.println("");
		
			// print header information, customer address
			printer.setMode(StarPrinter.Font.MEDIUM, StarPrinter.Size.NORMAL, StarPrinter.Bold.OFF);
			printer.print(context.getString(R.string.label_customer) + "\t");
			printer.setMode(StarPrinter.Font.LARGE, StarPrinter.Size.NORMAL, StarPrinter.Bold.ON);
			printer.println(contract.getPartnerName());
			printer.setMode(StarPrinter.Font.MEDIUM, StarPrinter.Size.NORMAL, StarPrinter.Bold.OFF);
			// The partner's postal address is split into lines so each line can be indented to the
			// tab column.
			String address = Contacts.getPostalAddress(contract.getPartnerId(), context);
			for (String line: address.split("\n")) {
				printer.println("\t" + line);
			}
			printer.println("");

			// print header information, order
			if (contract.getOrderName() != null) {
				printer.setMode(StarPrinter.Font.MEDIUM, StarPrinter.Size.NORMAL, StarPrinter.Bold.OFF);
				printer.print(context.getString(R.string.label_order) + "\t");
				printer.setMode(StarPrinter.Font.LARGE, StarPrinter.Size.NORMAL, StarPrinter.Bold.ON);
				printer.println(contract.getOrderName());
				printer.setMode(StarPrinter.Font.MEDIUM, StarPrinter.Size.NORMAL, StarPrinter.Bold.OFF);
				printer.println("");
			}
			
			// print header information, third party (carrier) address			
			if (contract.getCarrierId() != null) {
				printer.setMode(StarPrinter.Font.MEDIUM, StarPrinter.Size.NORMAL, StarPrinter.Bold.OFF);
				// The label for the third party comes from the contract type rather than a string
				// resource, and a colon is added here.
				printer.print(contract.getContractType().getThirdPartyLabel() + ":\t");
				printer.println(contract.getCarrierName());
				String address2 = Contacts.getPostalAddress(contract.getCarrierId(), context);
				for (String line: address2.split("\n")) {
					printer.println("\t" + line);
				}
				printer.println("");
			}
			
			// print header information, related product
			if (contract.getRelatedProductId() != null) {
				printer.setMode(StarPrinter.Font.MEDIUM, StarPrinter.Size.NORMAL, StarPrinter.Bold.OFF);
				printer.print(context.getString(R.string.label_relatedproduct) + "\t");
				printer.println(contract.getRelatedProductName());
				printer.println("");
			}

			// document title depending on type of contract and report type
			printer.setMode(StarPrinter.Font.MEDIUM, StarPrinter.Size.LARGE, StarPrinter.Bold.OFF);
			// The two transportation report types decide the title first; all other report types
			// take the title from the contract type, and an unknown type prints "???".
			if (contractType.getReportType() == ReportType.TRANSPORTATION_LOAD) {
				printer.print(context.getString(R.string.title_transportation_loading));
			} else if (contractType.getReportType() == ReportType.TRANSPORTATION_UNLOAD) {
				printer.print(context.getString(R.string.title_transportation_unloading));
			} else {
				switch(contractType.getContractTypeType()) {
				case DELIVERY_ADVICE:
					printer.print(context.getString(R.string.title_delivery_slip));
					break;
				case INVOICE:
					printer.print(context.getString(R.string.title_invoice));
					break;
				case CREDIT_CUSTOMER:
					printer.print(context.getString(R.string.title_credit_customer));
					break;
				default:
					printer.print("???");
					break;
				}
			}
			// The contract date goes on the same line as the title, after a space.
			printer.println(" " + DATE_FMT.format(contract.getContractDate()));
			printer.println("");
			
			// print contract configurations
			printer.setMode(StarPrinter.Font.MEDIUM, StarPrinter.Size.NORMAL, StarPrinter.Bold.OFF);
			// These tab stops set the columns for label, value and unit, which printConfig and the
			// position rows below both rely on.
			printer.setTabs(new int[]{5,25,38});
			ConfigData[] contractConfigs = contract.getConfigValues().getAll();
			printConfig(printer, contractConfigs, contract.getContractType().getReportType());
			
			// contract comment
			if (contract.getComment() != null) {
				printer.setMode(StarPrinter.Font.MEDIUM, StarPrinter.Size.NORMAL, StarPrinter.Bold.OFF);
				printer.println(contract.getComment());
				printer.println("");
			}

			// print all positions
			PositionData[] positions = LoadPositionTask.getPositions(contract.getContractUri(), context);
			for (PositionData p: positions) {
				printer.fw(5);
				String name = p.getName();
				printer.setMode(StarPrinter.Font.LARGE, StarPrinter.Size.NORMAL, StarPrinter.Bold.ON);
				printer.println(name);
				printer.setMode(StarPrinter.Font.MEDIUM, StarPrinter.Size.NORMAL, StarPrinter.Bold.OFF);
				// The external description prints only if its trimmed length is above 1, so empty
				// and one-character descriptions are skipped.
				if (p.getProduct().getDescriptionExternal() != null && p.getProduct().getDescriptionExternal().trim().length() > 1) {
					printer.println(p.getProduct().getDescriptionExternal().trim());
					printer.println("");
				}
				if (p.getQuantity() != null) {
					printer.setMode(StarPrinter.Font.MEDIUM, StarPrinter.Size.NORMAL, StarPrinter.Bold.ON);
					printer.print("\t" + context.getString(R.string.label_quantity));
					// fill right-aligns the quantity so quantities, prices and amounts from
					// different rows line up at the decimal separator.
					printer.print("\t" + fill(DECIMAL_FMT.format(p.getQuantity())));
					printer.println("\t" + p.getUom());
					printer.setMode(StarPrinter.Font.MEDIUM, StarPrinter.Size.NORMAL, StarPrinter.Bold.OFF);
				}
				ConfigData pricePerUnitConfig = p.getConfigValues().getWithEditor(ConfigEditor.PRICE);
				// With a calculation rule, price, tax and amount are always printed, and the price
				// falls back to the product's price when the position has none. Without a rule,
				// only an explicit position price is shown, and only when the price setting exists
				// and is not hidden for this report type.
				if (contractType.getCalculationRule() != CalcRule.NO_RULE) {
					printer.print("\t" + context.getString(R.string.label_price_per_unit));
					printer.print("\t" + fill(PRICE_FMT.format(p.getPricePerUnit() != null ? p.getPricePerUnit() : p.getProduct().getPricePerUnit())));
					printer.println("\t" + Preferences.getCurrency(context).getCurrencyCode() + "/" + p.getUom());
					// A discount of null or 0 prints no discount row.
					if (p.getDiscountPercent() != null && p.getDiscountPercent() != 0) {
						printer.print("\t" + context.getString(R.string.label_discount) + ":");
						printer.print("\t" + fill(Integer.toString(p.getDiscountPercent())));
						printer.println("\t%");
					}					
					printer.print("\t" + context.getString(R.string.label_salesTaxRate));
					printer.print("\t" + fill(DECIMAL_FMT.format(p.getProduct().getSalesTaxRate())));
					printer.println("\t%");
					printer.setMode(StarPrinter.Font.MEDIUM, StarPrinter.Size.NORMAL, StarPrinter.Bold.ON);
					printer.print("\t" + context.getString(R.string.label_amount));
					printer.print("\t" + fill(PRICE_FMT.format(p.getAmount())));
					printer.println("\t" + Preferences.getCurrency(context).getCurrencyCode());
					printer.setMode(StarPrinter.Font.MEDIUM, StarPrinter.Size.NORMAL, StarPrinter.Bold.OFF);
				} else {
					if (pricePerUnitConfig != null && pricePerUnitConfig.getNeed(contractType.getReportType()) != Need.HIDDEN && p.getPricePerUnit() != null) {
						printer.print("\t" + context.getString(R.string.label_price_per_unit));
						printer.print("\t" + fill(PRICE_FMT.format(p.getPricePerUnit())));
						printer.println("\t" + Preferences.getCurrency(context).getCurrencyCode() + "/" + p.getUom());
					}
					if (p.getDiscountPercent() != null && p.getDiscountPercent() != 0) {
						printer.print("\t" + context.getString(R.string.label_discount) + ":");
						printer.print("\t" + fill(Integer.toString(p.getDiscountPercent())));
						printer.println("\t%");
					}
				}
				// Position settings follow the price block and use the same tab stops.
				printConfig(printer, p.getConfigValues().getAll(), contract.getContractType().getReportType());
				if (p.getAssignedEan() != null) {
					printer.print("\t" + context.getString(R.string.label_ean));
					printer.println("\t" + p.getAssignedEan());
				}
				if (p.getLocation() != null) {
					printer.print("\t" + context.getString(R.string.label_location));
					printer.println("\t" + p.getLocationName());
				}
					
			}
			
			// print total and VAT number
			if (contractType.getCalculationRule() != CalcRule.NO_RULE) {
				printer.hl(2, 10);
				printer.setMode(StarPrinter.Font.LARGE, StarPrinter.Size.NORMAL, StarPrinter.Bold.ON);	
				// The total and the total including tax are printed only when the contract type
				// has a calculation rule, matching the per-position amounts above.
				printer.println(context.getString(R.string.label_totalAmount), 
						PRICE_FMT.format(contract.getTotalAmount()) + " " + Preferences.getCurrency(context).getCurrencyCode());
				printer.setMode(StarPrinter.Font.MEDIUM, StarPrinter.Size.LARGE, StarPrinter.Bold.OFF);
				printer.println(context.getString(R.string.label_totalAmountIncludingTax), 
						PRICE_FMT.format(contract.getTotalAmountIncludingTax()) + " " + Preferences.getCurrency(context).getCurrencyCode());
				printer.setMode(StarPrinter.Font.LARGE, StarPrinter.Size.NORMAL, StarPrinter.Bold.ON);
				// When the business has no VAT number, a fixed placeholder is printed instead.
				printer.println(context.getString(R.string.label_vat_number),
						(business.getVatNumber()!=null?business.getVatNumber():"MWST ???????"));
			}

			// print the footer and close printer
			printer.println("\n\n");
			printer.println(context.getString(R.string.printing_footer));
			printer.hl(2, 10);
			printer.println("\n\n\n\n");
			// On success the printer is closed here, and 0 tells onPostExecute not to show a
			// dialog.
			printer.close();
			return 0;
			
		} catch (PrinterException e) {
			// A failure to close is only logged, so the id of the original printing error is still
			// returned.
			try {
				printer.close();
			} catch (Exception closeException) {
				Log.w(TAG, "could not close printer", closeException);
			}
			// The message id is a string resource id, and onPostExecute passes it straight to the
			// dialog.
			return e.getMessageId();
		}
	}
	
	/**
	 * Prints one row per setting, in priority order, skipping hidden settings and settings with no
	 * value. Each row has a label, a value formatted by data type and an optional unit.
	 */
	private void printConfig(StarPrinter printer, ConfigData[] config, final ReportType reportType) throws PrinterException {
		// print configuration, sorted by priority
		ConfigData[] sortedConfig = config.clone();
		Arrays.sort(sortedConfig, new Comparator<ConfigData>() {
			@Override
			public int compare(ConfigData c1, ConfigData c2) {
				// The order is ascending by priority, and because Arrays.sort on objects is
				// stable, entries with equal priority keep their input order.
				return Short.valueOf(c1.getPriority()).compareTo(Short.valueOf(c2.getPriority()));
			}
		});
		for (ConfigData d: sortedConfig) {
			if (d.getNeed(reportType) != Need.HIDDEN && d.getValue() != null) {
				// If a setting has no label, its config type is printed instead.
				printer.print("\t" + (d.getLabel() != null?d.getLabel():(d.getConfigType())) + ":");
				// For mapped values, the first key whose mapped value equals the stored value is
				// printed, or "?" if no key matches.
				if (d.hasValueMap()) {
					String s = "?";
					for (Map.Entry<String, Object> e: d.getValueMap().entrySet()) {
						if (e.getValue().equals(d.getValue())) {
							s = e.getKey();
							break;
						}
					}
					printer.println("\t" + s);
				} else {
					switch (d.getDataType()) {
					case BOOLEAN:
						// The value is cast to Boolean and printed as the localized yes or no.
						printer.print("\t" + context.getString(((Boolean)d.getValue())?R.string.yes:R.string.no));
						break;
					case DATETIME:
						Date date = (Date) d.getValue();
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						// A value at exactly local midnight prints as a date only; for example,
						// 00:00:00.000 prints just the date, while 00:00:01 prints the date and
						// the time.
						if (cal.get(Calendar.HOUR_OF_DAY) ==0 && cal.get(Calendar.MINUTE) ==0
								&& cal.get(Calendar.SECOND) ==0 && cal.get(Calendar.MILLISECOND) ==0) {
							printer.print("\t" + DATE_FMT.format(date));
						} else {							
							printer.print("\t" + DATETIME_FMT.format(date));
						}
						break;
					case DECIMAL:
						printer.print("\t" + fill(DECIMAL_FMT.format(d.getValue())));
						break;
					case INTEGER:
						printer.print("\t" + fill(INTEGER_FMT.format(d.getValue())));
						break;
					case STRING:
						String s = ((String)d.getValue()).trim();
						// Employee and location values are stored as ids and are printed as the
						// names looked up for those ids.
						if (d.getConfigEditor() == ConfigEditor.EMPLOYEE) {
							String name = Contacts.getDisplayName(s, context);
							printer.print("\t" + name);
						} else if (d.getConfigEditor() == ConfigEditor.LOCATION) {
							String name = Products.getLocationName(s, context);
							printer.print("\t" + name);
						} else if (s.contains("\n") || s.length() > 39) {
							printer.println("");
							printer.print(s);
							printer.println("");
						} else {
							printer.print("\t" + s);
						}
						break;
					default:
						// Any other data type leaves the value column empty.
						printer.print("\t");
						break;
					}
				}
				// Every row ends here, either with the unit in the last column or with a bare line
				// break.
				if (d.getUom() != null) {
					printer.println("\t" + d.getUom());
				} else {
					printer.println("");
				}
			}
		}
	}
	
	/**
	 * Return the number right-aligned in 8 characters for the whole part, followed by the
	 * decimal separator and 3 characters for the decimals, filled with whitespaces
	 */
	private static String fill(String s) {
		// The separator is escaped because split takes a regex, and "." would otherwise match any
		// character.
		String[] n = s.split("\\" + DECIMAL_SYMBOLS.getDecimalSeparator());
		String whole = null;
		String decimal = null;
		char separator = ' ';
		// Worked example with "." as the separator: "1,234.5" gives a whole part of "1,234" and a
		// decimal part of "5". A number with no separator, such as "12", keeps all of its text as
		// the whole part and gets a space in place of the separator.
		if (n.length > 1) {
			whole = n[0];
			decimal = n[1];
			separator = DECIMAL_SYMBOLS.getDecimalSeparator();
		} else {
			whole = s;
			decimal = "";
			separator = ' ';
		}
		// Ten spaces are added in front and only the last 8 characters are kept, so "1,234"
		// becomes "   1,234".
		String result = ("          " + whole);
		result = result.substring(result.length()-8);
		result += separator;
		// The decimal part is padded with spaces or cut to exactly 3 characters, so "5" becomes "5
		// ". The result is always 12 characters: 8 for the whole part, 1 for the separator and 3
		// for the decimals.
		result += (decimal + "   ").substring(0, 3);
		return result;
	}
	
	/**
	 * check the result of this task. If result > 0, then the doInBackground
	 * method returned an error condition, number specifies the resource id of
	 * the error message.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		// A result of 0 means success and shows nothing.
		if (result > 0) {
			AlertDialog.Builder builder = new MdcAlertDialogBuilder(context);
			builder.setTitle(R.string.printing_error);
			// The result is passed as a string resource id, so the dialog shows the localized
			// error text.
			builder.setMessage(result);
			builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});		
			// Any exception from showing the dialog is logged instead of being thrown to the
			// caller.
			try {
				builder.show();
			} catch (Exception e) {
				Log.w(TAG, "print failed, could not display alarm", e);
			};
		}
	}

}
