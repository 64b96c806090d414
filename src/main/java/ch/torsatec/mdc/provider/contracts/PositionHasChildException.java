/*
 * Unchecked exception whose constructors are all protected, so only code in this package or
 * subclasses can create it; callers need not declare it.
 */
package ch.torsatec.mdc.provider.contracts;

public class PositionHasChildException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    protected PositionHasChildException() {
        super();
    }

    protected PositionHasChildException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    protected PositionHasChildException(String detailMessage) {
        super(detailMessage);
    }

    protected PositionHasChildException(Throwable throwable) {
        super(throwable);
    }

}
