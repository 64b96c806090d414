/*
 * Prints a contract's receipt on a Star printer in the background and, back on the UI thread,
 * shows an error dialog if printing failed. doInBackground loads the contract, the business data
 * and the positions, then writes everything in a fixed order: business image, reporter and
 * resource, partner address, title and date, comment, position lines, totals, one VAT line per
 * rate, grand total, VAT number and footer. fill and spaces pad numbers so their decimal
 * separators line up in the printed columns. The result is 0 on success or the message resource id
 * of a PrinterException, which onPostExecute turns into the dialog text.
 */
package ch.torsatec.mdc.reporting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import ch.torsatec.mdc.common.printing.StarPrinter;
import ch.torsatec.mdc.common.printing.StarPrinter.Bold;
import ch.torsatec.mdc.common.printing.StarPrinter.Font;
import ch.torsatec.mdc.common.printing.StarPrinter.PrinterException;
import ch.torsatec.mdc.common.printing.StarPrinter.Size;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.widget.MdcAlertDialogBuilder;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contacts.Contacts;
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
import java.util.Map;
import java.util.TreeMap;

/**
 * Background task to print the receipt of a contract.
 */
public class PrintReceiptTask extends AsyncTask<Uri, Void, Integer> {

	/**
	 * Default-locale symbols; fill looks up the decimal separator here, and the DecimalFormat
	 * patterns below also use the default locale, so the separator it searches for is the one they
	 * print.
	 */
	private static final DecimalFormatSymbols DECIMAL_SYMBOLS = new DecimalFormatSymbols();
	private static final DateFormat DATE_FMT = DateFormat.getDateInstance(DateFormat.MEDIUM);
	/**
	 * Up to two decimals with trailing zeros dropped, e.g. 2.50 prints as "2.5"; used for
	 * quantities and tax rates.
	 */
	private static final NumberFormat DECIMAL_FMT = new DecimalFormat("###,###,##0.##");
	private static final NumberFormat PRICE_FMT = new DecimalFormat("###,###,##0.00");
	private static final NumberFormat INTEGER_FMT = new DecimalFormat("###,###,##0");
	private static final DateFormat DATETIME_FMT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
			DateFormat.SHORT);

	private static final String TAG = PrintReceiptTask.class.getSimpleName();

	/**
	 * Used for the content resolver, preferences, string resources and the error dialog, so it
	 * must remain usable until onPostExecute runs.
	 */
	private final Context context;

	public PrintReceiptTask(final Context context) {

		this.context = context;
	}

	@Override
	protected Integer doInBackground(Uri... params) {

		final ContractData contract = LoadContractTask.getContractData(params[0], context);
		contract.getContractType();
		final BusinessData businessData = LoadBusinessTask.getBusinessData(context);
		// The business image is read from the business content URI with the business id appended.
		final Uri uri = Uri.withAppendedPath(Configuration.Business.CONTENT_URI, businessData.getId());

		final StarPrinter printer = new StarPrinter();
		try {
			printer.open(Preferences.getPrintingDevice(context));
			printer.initPrinter();

			// print the business image
			try {
				// A missing image makes this throw FileNotFoundException, which is caught below so
				// the receipt prints without a logo.
				InputStream in = context.getContentResolver().openInputStream(uri);
				try {
					printer.printBitmap(in);
				} finally {
					// The stream is closed in finally even if printBitmap throws; a failed close
					// is only logged, so it cannot abort the print.
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							Log.w(TAG, "could not close business image", e);
						}
					}
				}
			} catch (FileNotFoundException e1) {
				// in case of file not found print nothing
			}

			// set the tab stops

			printer.setTabs(new int[] {16});

			// print the reporter info
			if (contract.getReporterId() != null) {
				printer.setMode(Font.MEDIUM, Size.NORMAL, Bold.OFF);
				printer.println(context.getString(R.string.invoice_reporter) + ": " + contract.getReporterName());
			}

			// print the resource info
			if (contract.getResourceId() != null) {
				// The leading tab moves the resource name to the tab stop at 16, under the
				// reporter text.
				printer.println("\t" + contract.getResourceName());
			}
			printer.println("");
			printer.setMode(Font.MEDIUM, Size.NORMAL, Bold.OFF);
			printer.print("\t");
			printer.setMode(Font.LARGE, Size.NORMAL, Bold.ON);
			printer.println(contract.getPartnerName());
			printer.setMode(Font.MEDIUM, Size.NORMAL, Bold.OFF);
			// The postal address arrives as one newline-separated string; each line is printed
			// separately so it can be indented to the same tab stop.
			final String[] address = Contacts.getPostalAddress(contract.getPartnerId(), context).split("\n");
			for (String addrline : address) {
				printer.println("\t" + addrline);
			}
			printer.println("");
			printer.setMode(Font.LARGE, Size.NORMAL, Bold.OFF);
			// Contract types other than these two print no title, only the date.
			switch (contract.getContractType().getContractTypeType()) {
				case CREDIT_CUSTOMER:
					printer.print(context.getString(R.string.title_credit_customer));
					break;
				case INVOICE:
					printer.print(context.getString(R.string.title_invoice));
					break;
			}
			printer.println(" " + DATE_FMT.format(contract.getContractDate()));
			printer.println("");
			if (contract.getComment() != null) {
				printer.setMode(Font.MEDIUM, Size.NORMAL, Bold.OFF);
				printer.println(contract.getComment());
				printer.println("");
			}

			// All three maps are TreeMaps keyed by tax rate, so iteration runs in ascending rate
			// order.
			final Map<Double, Double> amountByRate = new TreeMap<Double, Double>();
			final Map<Double, Double> taxByRate = new TreeMap<Double, Double>();
			final Map<Double, Integer> codeByRate = new TreeMap<Double, Integer>();

			final PositionData[] positions = LoadPositionTask.getPositions(contract.getContractUri(), context);

			// determine all existing tax rates
			for (PositionData position : positions) {
				final Double rate = position.getProduct().getSalesTaxRate();
				// The first pass only collects the distinct rates; the values are filled in by the
				// next loop.
				codeByRate.put(rate, null);
			}

			// assign letters for each rate
			char c = 'A';
			// Letters follow ascending rate order, e.g. rates 2.5 and 8.1 get 'A' and 'B'; the
			// same letter marks each position line and its VAT summary line.
			for (Double rate : codeByRate.keySet()) {
				codeByRate.put(rate, (int) c);
				c++;
			}

			printer.hl(1, 10);
			printer.setMode(Font.LARGE, Size.NORMAL, Bold.OFF);

			// print the positions
			printer.setTabs(new int[] {9, 15, 29, 38, 47});
			for (PositionData position : positions) {
				printer.fw(5);

				final String text1 = position.getName();
				printer.setMode(Font.LARGE, Size.NORMAL, Bold.ON);
				printer.println(text1, false);
				printer.setMode(Font.LARGE, Size.NORMAL, Bold.OFF);
				// Descriptions whose trimmed length is 0 or 1 character are not printed.
				if (position.getProduct().getDescriptionExternal() != null
						&& position.getProduct().getDescriptionExternal().trim().length() > 1) {
					printer.setMode(Font.MEDIUM, Size.NORMAL, Bold.OFF);
					printer.println(position.getProduct().getDescriptionExternal().trim());
					printer.setMode(Font.LARGE, Size.NORMAL, Bold.OFF);
					printer.fw(8);
				}

				// Missing quantity, price or discount print as 0, and a zero discount leaves its
				// column empty.
				final double quantity = position.getQuantity() != null ? position.getQuantity() : 0;

				final double price = position.getPricePerUnit() != null ? position.getPricePerUnit() : 0;

				final int discount = position.getDiscountPercent() != null ? position.getDiscountPercent() : 0;

				// Units are cut to 4 characters, e.g. "piece" becomes "piec", so they fit between
				// the tab stops.
				final String uom = position.getUom().length() <= 4 ? position.getUom() : position.getUom().substring(
						0, 4);

				double lineAmount = 0;
				// With prices excluding VAT the line shows the net amount (amount minus tax); with
				// prices including VAT it shows the gross amount.
				switch (contract.getContractType().getCalculationRule()) {
					case PRICES_EXCL_VAT:
						lineAmount = position.getAmount() - position.getTaxAmount();
						break;
					case PRICES_INCL_VAT:
						lineAmount = position.getAmount();
						break;
				}

				printer.print(fill(DECIMAL_FMT.format(quantity), 4, 2));
				printer.print("\t" + uom);
				printer.print("\t" + fill(PRICE_FMT.format(price), 4, 2));
				printer.print("/" + uom);
				if (discount != 0) {
					printer.print("\t" + fill(Integer.toString(discount), 2, 0) + "%");
				} else {
					printer.print("\t");
				}
				printer.print("\t" + fill(PRICE_FMT.format(lineAmount), 4, 2));
				final Double rate = position.getProduct().getSalesTaxRate();
				printer.print("\t" + ((char) codeByRate.get(rate).intValue()));

				printer.println("");

				// add the amounts to the totals for the tax rate
				amountByRate.put(rate, (amountByRate.containsKey(rate) ? amountByRate.get(rate) : 0)
						+ position.getAmount() - position.getTaxAmount());
				taxByRate.put(rate, (taxByRate.containsKey(rate) ? taxByRate.get(rate) : 0) + position.getTaxAmount());
			}

			printer.hl(1, 30);
			printer.setMode(Font.LARGE, Size.NORMAL, Bold.OFF);

			int spaces = 38;
			String label = context.getString(R.string.invoice_tot);
			// The total label defaults to the plain total with its value at column 38; for prices
			// including VAT it uses the excluding-VAT label and a tab stop at 30.
			switch (contract.getContractType().getCalculationRule()) {
				case PRICES_INCL_VAT:
					spaces = 30;
					label = context.getString(R.string.invoice_tot_excl_vat);
					break;
			}

			printer.setTabs(new int[] {spaces});
			printer.print(label);
			printer.print("\t" + fill(PRICE_FMT.format(contract.getTotalAmount()), 4, 2));
			printer.println("");

			// one VAT line per tax rate
			for (Double rate : amountByRate.keySet()) {
				// The string resource is formatted with the rate's letter, the rate and the net
				// amount for that rate; the tax for the rate follows after the tab.
				printer.print(context.getString(R.string.invoice_vat,
						(char) codeByRate.get(rate).intValue(),
						DECIMAL_FMT.format(rate), amountByRate.get(rate)));
				printer.print("\t" + fill(PRICE_FMT.format(taxByRate.get(rate)), 4, 2));
				printer.println("");
			}

			printer.fw(20);
			printer.setMode(Font.MEDIUM, Size.LARGE, Bold.OFF);

			switch (contract.getContractType().getContractTypeType()) {
				case CREDIT_CUSTOMER:
					printer.println(context.getString(R.string.credit_grand_total, "CHF"),
							fill(PRICE_FMT.format(contract.getTotalAmountIncludingTax()), 4, 2));
					break;
				case INVOICE:
					printer.println(context.getString(R.string.invoice_grand_total, "CHF"),
							fill(PRICE_FMT.format(contract.getTotalAmountIncludingTax()), 4, 2));
					break;
			}

			printer.fw(40);

			printer.setMode(Font.LARGE, Size.NORMAL, Bold.OFF);
			printer.println(context.getString(R.string.label_vat_number),
					businessData.getVatNumber() != null ? businessData.getVatNumber() : "MWST ???????");

			printer.setMode(Font.LARGE, Size.NORMAL, Bold.OFF);
			printer.println("\n\n");
			printer.println(context.getString(R.string.printing_footer));
			printer.hl(2, 10);
			printer.println("\n\n\n\n");

			printer.close();
		} catch (PrinterException err) {
			// The printer is closed here as well, since the close at the end of the try block is
			// skipped when a PrinterException is thrown; any failure of this close is only logged
			// so the message id is still returned.
			try {
				printer.close();
			} catch (Exception closeException) {
				Log.w(TAG, "could not close printer", closeException);
			}
			return err.getMessageId();
		}
		return 0;
	}

	/**
	 * Pads a formatted number so its decimal separator lands at a fixed position: length
	 * characters before the separator and decimals after it. Example with "." as separator:
	 * fill("12.5", 4, 2) gives "  12.5 " (posDec 2, 2 leading spaces, 1 trailing). A number with
	 * no separator gets decimals+1 trailing spaces so it still ends where the decimals would, e.g.
	 * fill("12", 4, 2) gives "  12   ". Text wider than length gets no leading padding because
	 * spaces returns "" for negative counts.
	 */
	private static String fill(String s, int length, int decimals) {
		final int posDec = s.indexOf(DECIMAL_SYMBOLS.getDecimalSeparator());
		final int len = s.length();
		if (posDec >= 0) {
			return spaces(length - posDec) + s + spaces(decimals - (len - posDec - 1));
		} else {
			if (decimals > 0) {
				return spaces(length - len) + s + spaces(decimals + 1);
			} else {
				return spaces(length - len) + s;
			}
		}
	}

	/**
	 * Produces a series (possibly empty) of space characters.
	 * 
	 * @param n
	 *            the number of spaces; negative values give an empty string
	 * @return a string containing 0 or more spaces
	 */
	private static String spaces(int n) {
		if (n >= 0) {
			// A new char array is all '\0', so replacing those with spaces gives exactly n spaces.
			return new String(new char[n]).replace('\0', ' ');
		} else {
			return "";
		}
	}

	@Override
	protected void onPostExecute(Integer result) {

		// Zero means success; any positive value is a string resource id, which setMessage(int)
		// resolves into the dialog text.
		if (result > 0) {
			AlertDialog.Builder builder = new MdcAlertDialogBuilder(context);
			builder.setTitle(R.string.printing_error);
			builder.setMessage(result);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
				}
			});
			try {
				// show can throw if the context can no longer display a window, e.g. after its
				// activity has finished, so the failure is only logged.
				builder.show();
			} catch (Exception e) {
				Log.w(TAG, "print failed, could not display alarm", e);
			}
		}
	}
}
