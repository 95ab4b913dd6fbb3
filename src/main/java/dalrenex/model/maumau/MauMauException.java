package dalrenex.model.maumau;

import java.util.Date;

public class MauMauException extends Exception {
	/**
	 * Changing these constructor arguments changes the serial version of the class.
	 */
	final static long serialVersionUID = new Date(2012, 8, 29).getTime();
	

	public MauMauException(String message) {
		super(message);
	}
}
