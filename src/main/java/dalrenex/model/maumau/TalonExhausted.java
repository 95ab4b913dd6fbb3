/*
 * Exception raised when the talon and stacking together cannot supply the penalty cards owed.
 */
package dalrenex.model.maumau;

public class TalonExhausted extends MauMauException {

	public TalonExhausted(String message) {
		super(message);
	}

}
