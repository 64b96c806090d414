// Stand-in for the StarIO printer SDK (com.starmicronics.stario, not served by a registry): the state a
// printer reports at the begin and end of a checked block.
package com.starmicronics.stario;

public class StarPrinterStatus {
	public boolean offline;
	public boolean coverOpen;
	public boolean receiptPaperEmpty;
}
