package dalrenex.control.maumau;

import dalrenex.model.FrenchCard;
import dalrenex.model.maumau.Card;
import dalrenex.model.maumau.MauMauException;
import dalrenex.model.maumau.Player;
import dalrenex.remote.maumau.PlayerBoundaryInterface;
import dalrenex.view.maumau.LocalPlayerConsole;

import org.apache.log4j.Logger;

/**
 * Connects a player to the boundary providing that player's moves.
 */
public class PlayerControl implements Comparable<PlayerControl> {
	final static Logger LOGGER = Logger.getLogger(PlayerControl.class);

	String logIn;
	Player player;
	/**
	 * Replaced by 0 in the constructor; counts moves requested from the boundary.
	 */
	int movesRequested = -1;
	PlayerBoundaryInterface boundary;

	/**
	 * Boundaries can be replaced later.
	 * @param player to be set into control
	 * @param boundary to be used to get this Player moving
	 */
	public PlayerControl(Player player, PlayerBoundaryInterface boundary) {
		logIn = player.getName();
		this.boundary = boundary;
		this.player = player;
		movesRequested = 0;
	}

	public Player getPlayer() {
		return player;
	}

	/**
	 * gets and calls a players move.
	 */
	public void move() {
		StringBuilder s;
		LOGGER.info(player.getName()+" requested move #"+movesRequested);

		Card card = null;
		FrenchCard.Suit required = null;
		Card.Announcement announcement = null;
		boolean succeeded = false;

		do {
			try {
				// Asks again until a card is accepted or the boundary disconnects; the move number
				// lets the boundary tell repeated requests apart. A detached control intermits, as
				// a disconnected boundary does.
				card = boundary != null ? boundary.getCardToPut(movesRequested) : null;
				player.putCard(card);
				succeeded = true;
			} catch (MauMauException m) {
				LOGGER.error("tried to put card "+card, m);
				succeeded = false;
				// Clears a rejected card so the checks below do not treat it as played.
				card = null;
			}
		} while (boundary != null && boundary.isConnected() && !succeeded);

		// A played Jack needs a suit requirement; a rejected requirement is only logged, not asked
		// again.
		if (boundary != null && boundary.isConnected() && card != null && card.getRank().equals(FrenchCard.Rank.Jack)) {
			required = boundary.getSuitRequired(movesRequested);
			try {
				player.putRequirement(required);
			} catch (MauMauException m) {
				LOGGER.error("tried to require "+required, m);
			}
		}
		/*
		 * ask for an announcement once a card got put and at most one hand
		 * card is left
		 */
		if (boundary != null && boundary.isConnected() && card!=null && player.getNumberOfHandCards()<2) {
			// null means the player announces nothing.
			announcement = boundary.getAnnouncement(movesRequested);
			if (announcement != null) {
				try {
					player.putAnnouncement(announcement);
				} catch (MauMauException m) {
					LOGGER.error("tried to announce "+announcement, m);
				}
			}
		}
		s = new StringBuilder(512);
		s.append(player.getName());
		s.append(" finished move #");s.append(movesRequested);
		s.append(" putting ");s.append(card);
		s.append(" requesting ");s.append(required);
		s.append(" and announcing ");s.append(announcement);
		LOGGER.info(s.toString());
		// Advances even when no card got put, e.g. after a disconnect.
		movesRequested++;//anyway
	}

	public boolean gotBoundary() {
		return boundary != null;
	}
	public boolean setBoundary(PlayerBoundaryInterface newBoundary) {
		// Setting the same boundary again changes nothing; null is accepted and detaches the
		// control.
		if (boundary == newBoundary) {
			return false;
		}

		// check if old boundary was an instance of LocalPlayerConsole
		// set connected player to null
		if (this.boundary != null && this.boundary instanceof LocalPlayerConsole) {
			((LocalPlayerConsole)boundary).setPlayer(null);
		}

		// switch boundary with old one
		this.boundary = newBoundary;

		// check if new boundary is an instance of LocalPlayerConsole and set it
		if (this.boundary != null && this.boundary instanceof LocalPlayerConsole) {
			((LocalPlayerConsole)boundary).setPlayer(this.player);
		}

		return true;
	}
	public PlayerBoundaryInterface getBoundary() {
		return boundary;
	}

	public int getNumberOfMoves() {
		return movesRequested;
	}

	/**
	 * Returns false for null, blank or unchanged input; the login is stored trimmed.
	 */
	public boolean setLogInString(String newLogInString) {
		if (newLogInString == null)
			return false;
		newLogInString = newLogInString.trim();
		if (newLogInString.length() == 0)
			return false;

		// Case is ignored, so " ABC " does not replace "abc".
		if (!logIn.equalsIgnoreCase(newLogInString)) {
			this.logIn = newLogInString.trim();
			LOGGER.info("set login to "+logIn);
			return true;
		}
		return false;
	}
	public String getLogIn() {
		if (logIn == null) {
			LOGGER.warn("provisionally setting login to "+player.getName());
			setLogInString(player.getName());
		}
		return logIn;
	}
	/**
	 * Ordering and equality both go by login, but equals is case-sensitive, unlike setLogInString.
	 */
	public int compareTo(PlayerControl o) {
		return getLogIn().compareTo(o.getLogIn());
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (other instanceof PlayerControl)
			return ((PlayerControl)other).getLogIn().equals(getLogIn());
		return false;
	}

	@Override
	public int hashCode() {
		return getLogIn().hashCode();
	}
}
