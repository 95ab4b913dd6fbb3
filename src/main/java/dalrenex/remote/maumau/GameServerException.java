package dalrenex.remote.maumau;

import java.util.Date;

public class GameServerException extends Exception {

	static final long serialVersionUID = new Date(2012, 10, 3).getTime();

	public GameServerException(String message) {
		super(message);
	}
}
