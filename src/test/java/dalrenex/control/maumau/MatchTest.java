/*
 * Plays whole matches on a Match thread with ScriptedBoundary players and checks how each kind of
 * ending reaches them: a winner by games won or by minus points, too many undecided games, a move
 * that times out, a player who logs off, and termination while players are still awaited. play()
 * connects each boundary and registers it as a match observer before start, then joins for up to a
 * minute and requires that the thread has ended. setUp shortens Game's static sleep and move time,
 * and some tests change them again.
 */
package dalrenex.control.maumau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dalrenex.model.maumau.Card;
import dalrenex.model.maumau.Player;
import dalrenex.remote.maumau.GameServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class MatchTest {

	Match match;

	@Before
	public void setUp() {
		Game.TIME_TO_SLEEP = 5;
		Game.TIME_TO_MOVE_MILLISEC = 10000;
	}

	/**
	 * Boundaries are connected in the order given, and the tests' expected ids count on that
	 * order, with the first as player 0.
	 */
	void play(ScriptedBoundary... boundaries) throws InterruptedException {
		for (ScriptedBoundary boundary : boundaries) {
			match.connectBoundary(boundary);
			match.registerMatchObserver(boundary);
		}
		match.start();
		match.join(60000);
		assertFalse(match.isAlive());
	}

	Player player(int id) {
		// Looks up the player by id through the match's controls, as the ranking lists ids.
		return match.getControls().getControl(id).getPlayer();
	}

	/** after each game won, the next one opens with its winner or with the other of two */
	void assertOpeners(List<String> notices, boolean withWinner) {
		for (int i = 0; i + 1 < notices.size(); i++) {
			if (notices.get(i).startsWith("won ") && notices.get(i + 1).startsWith("start ")) {
				// Strips everything up to " by ", leaving the id: "won 3 by 1" becomes "1".
				String winner = notices.get(i).replaceAll(".* by ", "");
				String opener = notices.get(i + 1).replaceAll(".* by ", "");
				// Only a "won" notice followed directly by a "start" notice is checked; a game
				// that ended with the talon exhausted gives no "won" notice, so the game after it
				// is left alone.
				assertEquals(notices.toString(), withWinner, winner.equals(opener));
			}
		}
	}

	@Test
	public void aMatchOnGamesWonRanksItsWinnerLastAndTheWinnerOpensTheNextGame() throws InterruptedException {
		match = new Match(2, true, false, 2, false);
		ScriptedBoundary boundary = new ScriptedBoundary();
		play(boundary, new ScriptedBoundary());

		// The last place in the ranking holds the player with two games won; the first place holds
		// fewer.
		assertEquals(2, player(boundary.ranking.get(1)).getGamesWon());
		assertTrue(player(boundary.ranking.get(0)).getGamesWon() < 2);
		assertOpeners(boundary.notices, true);
	}

	@Test
	public void aMatchOnMinusPointsRanksItsWinnerLastAndTheNeighbourOpensTheNextGame() throws InterruptedException {
		match = new Match(2, true, true, 60, true);
		ScriptedBoundary boundary = new ScriptedBoundary();
		play(boundary, new ScriptedBoundary());

		// Here the first place holds the player who reached 60 minus points, and the last place
		// the one with fewer.
		assertTrue(player(boundary.ranking.get(0)).getMinusPoints() >= 60);
		assertTrue(player(boundary.ranking.get(1)).getMinusPoints() < player(boundary.ranking.get(0)).getMinusPoints());
		assertOpeners(boundary.notices, false);
	}

	@Test
	public void anExhaustedTalonEndsTheGameUndecidedAndTooManyOfThoseEndTheMatch() throws InterruptedException {
		match = new Match(5, true, true, 100, true);
		ScriptedBoundary[] boundaries = new ScriptedBoundary[5];
		for (int i = 0; i < boundaries.length; i++) {
			// Five players who always intermit, so no game is ever won and each ends with the
			// talon exhausted.
			boundaries[i] = new ScriptedBoundary() {
				@Override
				public Card getCardToPut(int moveNumber) {
					return null;
				}
			};
		}
		play(boundaries);

		// Both games are opened by player 0, and the match ends after two games started and none
		// decided; all five boundaries get the same notices, so the last one stands for all.
		assertEquals(Arrays.asList("start 0 by 0", "talon exhausted 0", "start 1 by 0", "talon exhausted 1",
				"too many undecided 2 0"), boundaries[4].notices);
	}

	@Test
	public void aMoveTimingOutEndsTheMatchAndEveryPlayerIsTold() throws InterruptedException {
		// 200 ms per move, so the boundary sleeping for a minute times out long before it wakes.
		Game.TIME_TO_MOVE_MILLISEC = 200;
		match = new Match(2, true, true, 100, true);
		ScriptedBoundary timingOut = new ScriptedBoundary() {
			@Override
			public Card getCardToPut(int moveNumber) {
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					connected = false; // as PlayerClientProxy, whose call got interrupted
				}
				return null;
			}
		};
		ScriptedBoundary other = new ScriptedBoundary();
		play(timingOut, other);

		// "timed out 1 0" means one game started and player 0, the first boundary connected, timed
		// out.
		assertTrue(other.notices.toString(), other.notices.contains("timed out 1 0"));
	}

	@Test
	public void aPlayerLoggingOffDuringAGameEndsTheMatchAndEveryPlayerIsTold() throws InterruptedException {
		match = new Match(2, true, true, 100, true);
		// The GameServer around the match is used here only for logOff, which removes a player by
		// name.
		GameServer server = new GameServer(match);
		ScriptedBoundary leaving = new ScriptedBoundary() {
			@Override
			public Card getCardToPut(int moveNumber) {
				logOff(server);
				return null;
			}
		};
		ScriptedBoundary other = new ScriptedBoundary();
		play(leaving, other);

		// "disconnected 1": one game had started when the player left.
		assertTrue(other.notices.toString(), other.notices.contains("disconnected 1"));
	}

	@Test
	public void aPlayerLeavingAsHisTurnBeginsEndsTheGameAndItsHandsAreCleared() throws InterruptedException {
		match = new Match(2, true, true, 100, true);
		GameServer server = new GameServer(match);
		ScriptedBoundary[] boundaries = new ScriptedBoundary[2];
		for (int i = 0; i < boundaries.length; i++) {
			boundaries[i] = new ScriptedBoundary() {
				@Override
				public void noteGameStart(int gameNumber, int startersId, Card stackingsTop) {
					// Only the opener of the game logs off, before making any move.
					if (player.getId() == startersId)
						logOff(server);
				}
			};
		}
		play(boundaries);

		assertTrue(boundaries[0].notices.toString(), boundaries[0].notices.contains("disconnected 1"));
		// Neither player still holds cards after the game that ended this way.
		assertEquals(0, player(0).getNumberOfHandCards() + player(1).getNumberOfHandCards());
	}

	@Test
	public void aMatchTerminatedWhileWaitingForPlayersTellsThoseConnectedAndLetsThemGo() throws InterruptedException {
		// A long sleep keeps the match waiting for the second player when terminate comes 200 ms
		// later.
		Game.TIME_TO_SLEEP = 10000;
		match = new Match(2, true, true, 100, true);
		ScriptedBoundary waiting = new ScriptedBoundary();
		match.connectBoundary(waiting);
		match.registerMatchObserver(waiting);
		// Also registered on the table, so the last check can show that ending the match removed
		// it.
		match.getTable().registerTableObserver(waiting);
		match.start();
		Thread.sleep(200);
		match.terminate();
		match.join(60000);

		// "interrupted 0": no game had started.
		assertEquals(Arrays.asList("interrupted 0"), waiting.notices);
		assertFalse(match.getControls().getControl(0).gotBoundary());
		// False because the observer was already gone from the table.
		assertFalse(match.getTable().unregisterTableObserver(waiting));
	}
}
