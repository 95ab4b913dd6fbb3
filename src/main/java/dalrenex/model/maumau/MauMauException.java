package dalrenex.model.maumau;

import java.util.Date;

public class MauMauException extends Exception {
	/**
	 * Changing these date arguments changes the serial version of the class.
	 */
	final static long serialVersionUID = Date.UTC(2012, 8, 29, 0, 0, 0);
	

	public MauMauException(String message) {
		super(message);
	}
}
