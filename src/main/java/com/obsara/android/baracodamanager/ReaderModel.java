package com.obsara.android.baracodamanager;

/**
 * An enumeration of supported product models.
 *
 */
public class ReaderModel {

	/**
	 * Private constructor so that this class can never be instantiated.
	 */
	private ReaderModel() {}
	
	/**
	 * Model is not recognized.
	 */
	public static final int NOT_RECOGNIZED = 0;
	
	/**
	 * Model is Pencil2.
	 */
	public static final int PENCIL2 = 1;
	
	/**
	 * Model is DFly.
	 */
	public static final int DFLY = 2;

	/**
	 * Model is RoadRunners.
	 */
	public static final int ROADRUNNERS = 3;
	
	/**
	 * Model is RoadRunners Evolution.
	 */
	public static final int ROADRUNNERS_EVOLUTION = 4;
	
	/**
	 * Model is TagRunners.
	 */
	public static final int TAGRUNNERS = 5;
	
	/**
	 * Model is DualRunners.
	 */
	public static final int DUALRUNNERS = 6;
	
	/**
	 * Model is ScanWear.
	 */
	public static final int SCANWEAR = 7;
	
	/**
	 * Model is ToughRunners.
	 */
	public static final int TOUGHRUNNERS = 8;
	
	/**
	 * Model is orKan.
	 */
	public static final int ORKAN = 9;
}
