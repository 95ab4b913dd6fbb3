/*
 * Lets match tests play without console input: getCardToPut offers the hand cards one by one
 * within a move number, starting over at the first card on a new number, and returns null once all
 * were offered. Each notice of a game or match ending is kept as a short string ("won 2 by 1",
 * "timed out 1 0") that the tests compare. Subclasses override single calls to log off, time out
 * or intermit.
 */
package dalrenex.control.maumau;

import dalrenex.model.FrenchCard;
import dalrenex.model.maumau.Card;
import dalrenex.remote.maumau.GameServer;
import dalrenex.remote.maumau.GameServerException;
import dalrenex.view.maumau.LocalPlayerConsole;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A boundary that tries its hand cards in order, intermits when none fits, announces Mau and
 * MauMau, and notes the match's notices. PlayerControl hands it its player, as to every
 * LocalPlayerConsole.
 */
class ScriptedBoundary extends LocalPlayerConsole {

	/**
	 * Written from the match's thread and read by the test once the match has ended.
	 */
	final List<String> notices = new CopyOnWriteArrayList<String>();
	/**
	 * Null until the match ends with a winner.
	 */
	ArrayList<Integer> ranking;
	/**
	 * Set to false by a subclass to act as a lost connection; isConnected combines it with the
	 * inherited state.
	 */
	boolean connected = true;
	int lastMove = -1;
	int tried;

	@Override
	public Card getCardToPut(int moveNumber) {
		// A new move number resets the index. Repeated calls within one move get successive cards:
		// with three hand cards, the calls return cards 0, 1 and 2, then null.
		if (moveNumber != lastMove) {
			lastMove = moveNumber;
			tried = 0;
		}
		return tried < player.getNumberOfHandCards() ? player.getHandCard(tried++) : null;
	}

	/** logs its player off the table, as a player who leaves */
	void logOff(GameServer server) {
		try {
			server.logOff(player.getName());
		} catch (GameServerException e) {
			// Unchecked, so overrides of getCardToPut and noteGameStart, which cannot throw
			// GameServerException, can call this.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public FrenchCard.Suit getSuitRequired(int moveNumber) {
		// Never requires a suit.
		return null;
	}

	@Override
	public Card.Announcement getAnnouncement(int moveNumber) {
		// Mau when one card is left, MauMau for any other hand size.
		return player.getNumberOfHandCards() == 1 ? Card.Announcement.Mau : Card.Announcement.MauMau;
	}

	@Override
	public boolean isConnected() {
		return connected && super.isConnected();
	}

	@Override
	public void noteGameStart(int gameNumber, int startersId, Card stackingsTop) {
		notices.add("start " + gameNumber + " by " + startersId);
	}

	@Override
	public void noteGameFinishedWithWinner(int gameNumber, int winnersId, ArrayList<Integer> currentRanking) {
		notices.add("won " + gameNumber + " by " + winnersId);
	}

	@Override
	public void noteGameFinishedWithTalonExhausted(int gameNumber) {
		notices.add("talon exhausted " + gameNumber);
	}

	@Override
	public void noteMatchFinishedWithWinner(ArrayList<Integer> idRanking) {
		ranking = idRanking;
	}

	@Override
	public void noteMatchFinishedWithTooManyUndecidedGames(int gamesStarted, int gamesDecided) {
		notices.add("too many undecided " + gamesStarted + ' ' + gamesDecided);
	}

	@Override
	public void noteMatchFinishedWithPlayerTimingOut(int gamesStarted, int timingOutPlayerId) {
		notices.add("timed out " + gamesStarted + ' ' + timingOutPlayerId);
	}

	@Override
	public void noteMatchFinishedWithUnexpectedInterrupt(int gamesStarted, int movingPlayerId) {
		notices.add("interrupted " + gamesStarted);
	}

	@Override
	public void noteMatchFinishedWithUnexpectedDisconnect(int gamesStarted, int movingPlayerId) {
		notices.add("disconnected " + gamesStarted);
	}
}
