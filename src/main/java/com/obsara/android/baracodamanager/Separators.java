package com.obsara.android.baracodamanager;

/**
 * An enumeration of supported types of separators that can be added after a barcode is retrieved.
 *
 */
public class Separators {

	/**
	 * Private constructor so that this class can never be instantiated.
	 */
	private Separators() {}
	
	/**
	 * No separator.
	 */
	public static final int NONE = 0;
	
	/**
	 * Newline character.
	 */
	public static final int NEWLINE = 1;

	/**
	 * Tabulation character.
	 */
	public static final int TAB = 2;

	/**
	 * Space character.
	 */
	public static final int SPACE = 3;
}
