/*
 * An immutable validity flag and message; toString copies the builder's text, so later appends do
 * not change the result.
 */
package ch.torsatec.mdc.reporting.contract;

public final class ValidationResult {
  private final boolean valid;
  private final String message;

  ValidationResult(boolean valid, StringBuilder message) {
    this.valid = valid;
    this.message = message.toString();
  }
  public boolean isValid() {
    return valid;
  }
  public String getMessage() {
    return message;
  }

}
