/*
 * Checked exception GameServer throws for refused logins and unknown login strings.
 */
package dalrenex.remote.maumau;

import java.util.Date;

public class GameServerException extends Exception {

	static final long serialVersionUID = Date.UTC(2012, 10, 3, 0, 0, 0);

	public GameServerException(String message) {
		super(message);
	}
}
