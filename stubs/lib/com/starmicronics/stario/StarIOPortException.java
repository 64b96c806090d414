// Stand-in for the StarIO printer SDK (com.starmicronics.stario, not served by a registry): a port failure.
package com.starmicronics.stario;

public class StarIOPortException extends Exception {
	public StarIOPortException(String message) {
		super(message);
	}
}
