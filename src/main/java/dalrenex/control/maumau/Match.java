package dalrenex.control.maumau;

import dalrenex.model.maumau.Player;
import dalrenex.model.maumau.Table;
import dalrenex.remote.maumau.PlayerBoundaryInterface;
import dalrenex.view.maumau.MatchObserver;
import dalrenex.view.maumau.ObservableMatch;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * A match shares a ringOfControls across consecutive games until a winner is
 * decided.
 */
public class Match extends Thread implements ObservableMatch {
	public static final Logger LOGGER = Logger.getLogger(Match.class);
	public static final int DEFAULT_MATCH_POINTS = 100;

	Table table;
	boolean winnersNeighbourOpensNextGame = true;
	int matchPoints = DEFAULT_MATCH_POINTS;
	boolean decideMatchOnMinusPoints = true;
	RingOfControls controls;
	Game currentGame;
	CopyOnWriteArrayList<MatchObserver> observers;
	PlayerControl controlWinningMatch;
	int numberOfGamesDecided = 0;
	boolean terminated = false;

	/**
	 * Initiates a table with given number of players and establishes a control
	 * for each of those.
	 * 
	 * @param numberOfPlayers
	 *            number of players to join on current match
	 * @param denyJackOnJack
	 *            Jacks can't be played on top of Jacks if true
	 * @param winnersNeighbourOpensNextGame
	 * @param matchPoints
	 *            points deciding the match; values below 1 are replaced by
	 *            DEFAULT_MATCH_POINTS
	 * @param decideMatchOnMinusPoints
	 */
	public Match(int numberOfPlayers, boolean denyJackOnJack, boolean winnersNeighbourOpensNextGame, int matchPoints, boolean decideMatchOnMinusPoints) {
		// Each match gets its own thread group, which every game created by this match joins.
		super(new ThreadGroup(Match.class.getSimpleName() + ' ' + System.getProperty("user.name")), Match.class.getSimpleName() + '+' + System.currentTimeMillis());
		/*
		 * number of players can be read immediately
		 */
		table = new Table(numberOfPlayers, denyJackOnJack);

		this.winnersNeighbourOpensNextGame = winnersNeighbourOpensNextGame;
		// Non-positive values fall back, e.g. 0 or -5 becomes 100.
		if (matchPoints < 1) {
			LOGGER.warn("Match("+numberOfPlayers+", "+denyJackOnJack+", "+winnersNeighbourOpensNextGame+", "+matchPoints+", "+decideMatchOnMinusPoints+") - using "+DEFAULT_MATCH_POINTS+" instead of "+matchPoints);
			matchPoints = DEFAULT_MATCH_POINTS;
		}
		this.matchPoints = matchPoints;
		this.decideMatchOnMinusPoints = decideMatchOnMinusPoints;

		/*
		 * one control per player, boundaries get connected later
		 **/
		this.controls = new RingOfControls(table.getNumberOfPlayers());
		// Controls start without a boundary; connectBoundary fills them in ring order.
		for (Player p : table.getPlayers()) {
			PlayerControl c = new PlayerControl(p, null);
			controls.addControl(c);
		}
		observers = new CopyOnWriteArrayList<MatchObserver>();
	}

	/**
	 * Connects given boundary to the next control of the ring.
	 *
	 * @return the connected control or null if all controls already got a
	 *         boundary
	 */
	public PlayerControl connectBoundary(PlayerBoundaryInterface boundary) {
		// A surplus boundary gets no control once every control has one.
		if (controls.gotAllControlsConnectedToBoundaries()) {
			LOGGER.warn(".connectBoundary("+boundary+") - already got "+controls.getNumberOfControls()+" boundaries connected");
			return null;
		}
		PlayerControl connected = controls.getCurrentAndIncrease();
		// setBoundary returns false when the same boundary is set again; the control is returned
		// either way.
		if (connected.setBoundary(boundary)) {
			LOGGER.info("connected "+connected.getPlayer().getName()+" to "+boundary);
		}
		return connected;
	}

	public void run() {
		try {
			boolean gotWinner = false;
			boolean gotAbused = false;

			/*
			 * only start game when everybody is present
			 */

			while (!controls.gotAllControlsConnectedToBoundaries() && !gotTerminated()) {
				try {
					// Polls once per TIME_TO_SLEEP until every seat is filled; an interrupt here
					// terminates the match, tells the observers and returns before any game starts.
					sleep(Game.TIME_TO_SLEEP);
				} catch (InterruptedException e) {
					LOGGER.error(this.getName()+" got interrupted waiting for subscribers", e);
					if (terminate())
						LOGGER.info(getName()+" shuts down");

					for (MatchObserver obs : observers)
						obs.noteMatchFinishedWithUnexpectedInterrupt(getNumberOfGamesStarted(), controls.getCurrentWithoutIncrease().getPlayer().getId());
					return;
				}
			}

			/*
			 * play games until the match is decided, too many games stay
			 * undecided, the match gets terminated or a boundary disconnects
			 */
			PlayerControl firstToMove = controls.getCurrentWithoutIncrease();
			do {
				// Points the ring at firstToMove so the new Game announces and moves that control
				// first.
				controls.setCurrentControl(firstToMove.getPlayer());
				if (this.currentGame == null) {
					// Games are numbered from 0 upwards; getNumberOfGamesStarted derives its count
					// from this number.
					this.currentGame = new Game(getThreadGroup(), 0, table, controls, observers);
				} else {
					int nextNumber = currentGame.getNumber() + 1;
					currentGame = new Game(getThreadGroup(), nextNumber, table, controls, observers);
				}
				LOGGER.info(currentGame.getName()+" created");
				currentGame.start();
				LOGGER.info(currentGame.getName()+" started");

				/*
				 * waiting for something extraordinary (interrupt) or an ordered thread finish ...
				 */
				try {
					// The match thread only polls; it returns once the game thread has ended or
					// the match got terminated, without stopping the game itself.
					sleep(Game.TIME_TO_SLEEP);//give time for anything to happen
					while (currentGame.isAlive() && !gotTerminated()) {
						sleep(Game.TIME_TO_SLEEP);
					}
				} catch (InterruptedException i) {
					LOGGER.error(getName()+" got interrupted waiting for "+currentGame.getName(), i);
					// terminate returns false when the match was already terminated, so the
					// shutdown is logged only once.
					if (terminate())
						LOGGER.info(getName()+" shuts down");
				}

				LOGGER.info("done with "+currentGame.getName());
				if (currentGame.finishedWithWinner()) {
					LOGGER.info(currentGame.getWinner().getPlayer().getName() + " won on move #" + currentGame.getWinner().getNumberOfMoves());
					this.numberOfGamesDecided++;

					// declare to all observers / players
					for (MatchObserver obs : observers)
						obs.noteGameFinishedWithWinner(currentGame.getNumber(), currentGame.getWinner().getPlayer().getId(), getCurrentRanking());

					if (winnersNeighbourOpensNextGame) {
						// Takes whatever control the ring points at after the game's last
						// getCurrentAndIncrease, not the winner.
						firstToMove = controls.getCurrentWithoutIncrease();
					} else {
						firstToMove = currentGame.getWinner();
					}
					// With matchPoints 100, the match is decided once any player reaches 100 minus
					// points, or alternatively 100 games won.
					if (decideMatchOnMinusPoints && controls.getHighestCountMinusPoints().getPlayer().getMinusPoints() >= matchPoints) {
						gotWinner = true;
					}
					if (!decideMatchOnMinusPoints && controls.getHighestCountGamesWon().getPlayer().getGamesWon() >= matchPoints) {
						gotWinner = true;
					}
				}
				

				// Integer division: 1 started and 0 decided gives 0 > 0, so a single undecided
				// game never ends the match; 2 started and 0 decided gives 1 > 0, and 4 started
				// and 2 decided gives 2 > 2, which is false.
				gotAbused = (getNumberOfGamesStarted() / 2) > this.numberOfGamesDecided;
			} while (!gotWinner && !gotAbused && !gotTerminated() && controls.gotAllControlsConnectedToBoundaries());

			/*
			 * decision made, abused or something extraordinary happened
			 */
			if (gotWinner) {
				ArrayList<Integer> idRanking = getCurrentRanking();
				// The ranking puts the match winner last.
				Integer winnersId = idRanking.get(idRanking.size() - 1);
				this.controlWinningMatch = controls.getControl(winnersId);
				LOGGER.info(controlWinningMatch.getPlayer().getName() + " (id #" + winnersId + ") wins match on " + currentGame.getName());
				// declare to all observers / players
				for (MatchObserver obs : observers)
					obs.noteMatchFinishedWithWinner(idRanking);
			}
			if (gotAbused) {
				LOGGER.error("failed to determine match's winner on " + currentGame.getName());
				LOGGER.error("games stated:\t"+getNumberOfGamesStarted());
				LOGGER.error("games decided:\t"+getNumberOfGamesDecided());
				
				// declare to all observers / players
				for (MatchObserver obs : observers)
					obs.noteMatchFinishedWithTooManyUndecidedGames(getNumberOfGamesStarted(), getNumberOfGamesDecided());
			}
			if (gotTerminated()) {
				LOGGER.error("got terminated on " + currentGame.getName());
				
				// declare to all observers / players
				for (MatchObserver obs : observers)
					obs.noteMatchFinishedWithUnexpectedInterrupt(getNumberOfGamesStarted(), controls.getCurrentWithoutIncrease().getPlayer().getId());
			}
			// otherwise a move timed out or a boundary disconnected
			if (!gotWinner && !gotAbused && !gotTerminated()) {
				LOGGER.error("lost a player on " + currentGame.getName());

				// declare to all observers / players
				for (MatchObserver obs : observers)
					if (currentGame.controlTimedOut != null)
						obs.noteMatchFinishedWithPlayerTimingOut(getNumberOfGamesStarted(), currentGame.controlTimedOut.getPlayer().getId());
					else
						obs.noteMatchFinishedWithUnexpectedDisconnect(getNumberOfGamesStarted(), controls.getCurrentWithoutIncrease().getPlayer().getId());
			}
		} finally {
			// Runs after every loop exit, whether won, abused, terminated or disconnected, and
			// after a termination while waiting for players.
			table.unregisterAllTableObservers();
			controls.disconnectBoundaries();

			this.observers.clear();
		}
	}

	/**
	 * Creates list of player ids ordered by minus points or games won.
	 * The match's winner is the last one on the list.
	 * @return ArrayList with ranked users' IDs
	 */
	ArrayList<Integer> getCurrentRanking() {
		ArrayList<Integer> idRanking = new ArrayList<Integer>(table.getNumberOfPlayers());
		if (decideMatchOnMinusPoints) {
			for (PlayerControl p : controls.getSortedByMinusPoints()) {
				idRanking.add(p.getPlayer().getId());
				// Rank numbers count down as ids are added, e.g. with 4 players the entries get
				// ranks 4, 3, 2, 1.
				LOGGER.info("rank #"+(table.getNumberOfPlayers() - (idRanking.size() - 1))+'\t'+p.getPlayer().getName() + '\t'+ p.getPlayer().getMinusPoints() + " points minus");
			}
		} else {
			for (PlayerControl p : controls.getSortedByGamesWon()) {
				idRanking.add(p.getPlayer().getId());
				LOGGER.info("rank #"+(table.getNumberOfPlayers() - (idRanking.size() - 1))+'\t'+p.getPlayer().getName() + '\t'+ p.getPlayer().getGamesWon() + " games won");
			}
		}
		return idRanking;
	}

	public PlayerControl getWinner() {
		return controlWinningMatch;
	}

	/**
	 * @return associated RingOfControls being active for current match
	 */
	public RingOfControls getControls() {
		return this.controls;
	}

	public Table getTable() {
		return table;
	}

	public int getMatchPoints() {
		return matchPoints;
	}
	public int getNumberOfGamesDecided() {
		return numberOfGamesDecided;
	}
	public int getNumberOfGamesStarted() {
		if (currentGame != null) {
			// Numbers start at 0, so game #4 means 5 games started.
			return currentGame.getNumber()+1;
		}
		return 0;
	}
	
	public int getNumberOfGamesUndecided() {
		if (getNumberOfGamesStarted() > 0) {
			return getNumberOfGamesStarted()-getNumberOfGamesDecided();
		}
		return 0;
	}
	
	public boolean nextGameStartsWithPreviousWinner() {
		return !winnersNeighbourOpensNextGame;
	}
	public boolean isDecidedOnMinusPoints() {
		return decideMatchOnMinusPoints;
	}

	/**
	 * Adds observer to game results to observers-list
	 * 
	 * @param observer
	 * @return true if observer got added else false
	 */
	public boolean registerMatchObserver(MatchObserver observer) {
		// An observer is registered at most once.
		if (this.observers.contains(observer)) {
			return false;
		}
		return this.observers.add(observer);
	}

	/**
	 * Removes observer to game results from observers-list
	 * 
	 * @param observer
	 * @return true if observer was in our registered list and got removed
	 *         successfully
	 */
	public boolean unregisterMatchObserver(MatchObserver observer) {
		return this.observers.remove(observer);
	}
	
	/**
	 * Only the first call sets the flag and interrupts; later calls return false.
	 */
	public boolean terminate() {
		if (terminated) {
			return false;
		}
		terminated = true;
		// Wakes run() from its sleep so it notices the termination.
		interrupt();
		return true;
	}
	
	public boolean gotTerminated() {
		return terminated;
	}
	
	public boolean gotWinner() {
		return (controlWinningMatch != null);
	}
}
