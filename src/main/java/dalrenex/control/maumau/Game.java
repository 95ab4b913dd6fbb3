package dalrenex.control.maumau;

import dalrenex.model.maumau.Table;
import dalrenex.model.maumau.TalonExhausted;
import dalrenex.view.maumau.MatchObserver;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Game is a playable instance of a by configuration provided table.
 */
public class Game extends Thread {
	/**
	 * Game threads and their Timers are named per game and per player, so log lines from
	 * concurrent games can be told apart.
	 */
	final static Logger LOGGER = Logger.getLogger(Game.class);

	/**
	 * polling interval in milliseconds
	 */
	public static long TIME_TO_SLEEP = 1000L;
	/**
	 * time a player gets for a single move before timing out
	 */
	public static long TIME_TO_MOVE_MILLISEC = 180 * TIME_TO_SLEEP;

	boolean talonExhausted = false;
	RingOfControls controls;
	PlayerControl controlWinner;
	PlayerControl controlMoving;
	/**
	 * Written by the Timer thread when a move runs out of time; a non-null value ends the turn
	 * loop after the current turn.
	 */
	volatile PlayerControl controlTimedOut;

	Table table;
	int number;
	CopyOnWriteArrayList<MatchObserver> observers = new CopyOnWriteArrayList<MatchObserver>();

	/**
	 * @param group
	 *            - all game-threads are located inside the ThreadGroup
	 *            associated with a match
	 * @param number
	 *            of Game instance (#0 is the first one)
	 * @param table
	 * @param controls
	 * @param observers
	 *            get copied into this game
	 */
	public Game(ThreadGroup group, int number, Table table,
			RingOfControls controls,
			CopyOnWriteArrayList<MatchObserver> observers) {
		// Thread name is e.g. "Game #3"; the group is the one passed in by the match.
		super(group, Game.class.getSimpleName() + " #" + number);
		this.controls = controls;
		this.number = number;
		this.table = table;
		// Copied into this game's own list, so observers registered on the match after
		// construction are not notified by this game.
		this.observers.addAll(observers);
	}

	/**
	 * Lets the players move in turn, each one watched by a Timer, until one
	 * of them runs out of hand cards, times out, the talon gets exhausted or a
	 * boundary disconnects.
	 */
	@Override
	public void run() {
		table.gameInit();

		// Reads the ring without advancing it, so announcing the first mover does not use up a
		// turn.
		controlMoving = controls.getCurrentWithoutIncrease();

		for (MatchObserver obs : observers)// declare first one to move to all
											// observers!
			obs.noteGameStart(number, controlMoving.getPlayer().getId(),
					table.getStackingsTop());

		do {
			// The ring advances once per turn; after the loop controlMoving is the control that
			// made the last move, which the end-of-game checks below rely on.
			controlMoving = controls.getCurrentAndIncrease();
			table.setMovingPlayer(controlMoving.getPlayer());
			// controlMoving must be assigned before the Timer is built, because the Timer takes
			// its name from it and copies it on expiry.
			LOGGER.info(table + " awaits " + controlMoving.getPlayer().getName());

			/*
			 * fire up timeout thread
			 */
			Timer timer = new Timer(TIME_TO_MOVE_MILLISEC, this);
			timer.start();

			// try to get next move of controlMoving.getPlayer()
			controlMoving.move();
			// Stops the timer so a finished move is not marked as timed out; if the timer already
			// fired, controlTimedOut is set and the loop ends.
			timer.interrupt(); // we'll already have a move or are aborting
			/*
			 * cleanup at end of this controlMoving's turn
			 */
			try {
				table.unsetMovingPlayer(controlMoving.getPlayer());
				LOGGER.info("sealed moving "+controlMoving.getPlayer().getName());
			} catch (TalonExhausted t) {
				// talon ran out of cards
				LOGGER.error("failed sealing "+controlMoving.getPlayer().getName(),t);
				// Sealing the turn failed for lack of cards, so this is the last turn.
				talonExhausted = true;
			}
		} while (!talonExhausted && controlTimedOut == null
				&& !controlMoving.getPlayer().gotNoMoreHandCards()
				&& controls.gotAllControlsConnectedToBoundaries());
		// run this loop as long as nobody ran out of hand cards or time, the
		// talon lasts and all boundaries stay connected

		/*
		 * ONLY REACHED AT GAME-END
		 */
		if (controlMoving.getPlayer().gotNoMoreHandCards()) {
			// regular end of game
			table.gameCleanUp(true);
			// Only a mover without hand cards counts as winner; every other ending leaves
			// controlWinner null.
			controlMoving.getPlayer().incGamesWon();
			LOGGER.info(controlMoving.getPlayer().getName()+" wins game #"+number+" and has won "+controlMoving.getPlayer().getGamesWon()+" games so far");
			controlWinner = controlMoving;
		} else {
			table.gameCleanUp(false);
			String message = "ended unconventionally with moving "+controlMoving.getPlayer().getName()+" on game #" + number;

			if (controlTimedOut != null) {
				message = controlTimedOut.getPlayer().getName() + " timed out on game #" + number;
				for (MatchObserver obs : observers)// declare to all observers
					obs.noteGameFinishedWithPlayerTimingOut(number, controlTimedOut.getPlayer().getId());
			}
			// If both a timeout and an exhausted talon occurred, both observer notices go out and
			// the talon message is the one logged.
			if (talonExhausted) {
				message = controlMoving.getPlayer().getName() + " exhausted talon on game #" + number;
				// declare to all observers / players
				for (MatchObserver obs : observers)
					obs.noteGameFinishedWithTalonExhausted(number);
			}
			LOGGER.warn(message);
		}
		controlMoving = null;
	}

	/**
	 * True only after a regular end of game.
	 */
	public boolean finishedWithWinner() {
		return controlWinner != null;
	}

	public int getNumber() {
		return number;
	}

	public PlayerControl getWinner() {
		return controlWinner;
	}

	class Timer extends Thread {
		long sleepTime;
		Game gameToInterrupt;

		/**
		 * @param sleepTime
		 *            in milliseconds
		 */
		public Timer(long sleepTime, Game gameToInterrupt) {
			super(gameToInterrupt.getThreadGroup(), controlMoving.getPlayer().getName());
			this.gameToInterrupt = gameToInterrupt;
			this.sleepTime = sleepTime;
		}

		@Override
		public void run() {
			try {
				// Sleeps for the whole move time; an interrupt from the game thread means the move
				// finished first.
				sleep(sleepTime);
				// time expired before the move was made
				gameToInterrupt.controlTimedOut = gameToInterrupt.controlMoving;
				gameToInterrupt.interrupt();
				LOGGER.info(gameToInterrupt.getName() + " will time out on " + gameToInterrupt.controlTimedOut.getPlayer().getName());

			} catch (InterruptedException e) {
				// move finished in time
			}
		}
	}

}
