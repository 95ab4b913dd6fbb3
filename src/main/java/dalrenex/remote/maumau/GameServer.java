/*
 * Runs as a thread that publishes itself in a Simon registry under the trimmed game name and port,
 * waits until every player control of the match has a remote boundary connected, starts the match
 * thread, waits for it to end, pauses closeDownWait ms and then unbinds and stops the registry.
 * Clients call logIn first and get a login string that later per-player calls pass back to find
 * their PlayerControl; an unknown login string terminates the whole match. Queries by player id
 * throw IllegalArgumentException when no control has that id, and table, match and observer calls
 * delegate to the match or its table.
 */
package dalrenex.remote.maumau;

import dalrenex.control.maumau.Game;
import dalrenex.control.maumau.Match;
import dalrenex.control.maumau.PlayerControl;
import dalrenex.model.FrenchCard;
import dalrenex.model.maumau.Card;
import dalrenex.view.maumau.MatchObserver;
import dalrenex.view.maumau.TableObserver;

import de.root1.simon.Registry;
import de.root1.simon.Simon;
import de.root1.simon.annotation.SimonRemote;
import de.root1.simon.exceptions.NameBindingException;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * GameServer makes a dalrenex.control.Table available from Simon
 * GameBoundaryInterface exports.
 *
 */

@SimonRemote(value = { GameBoundaryInterface.class })
public class GameServer extends Thread implements GameBoundaryInterface {

	static final Logger LOGGER = Logger.getLogger(GameServer.class);
	
	public static String DEFAULT_GAME_NAME = "MauMau";
	public static String DEFAULT_HOST = "localhost";
	public static final int DEFAULT_PORT = 4753;

	// Game logic behind every remote call; calls reach it directly, through its table or through
	// its player controls.
	Match match;

	// Port and trimmed name the registry binds under; servedRegistry is null whenever no registry
	// is held.
	int servedPort;
	String servedMatchName;
	Registry servedRegistry;
	
	// Milliseconds run sleeps after the match thread ends before calling networkStop;
	// setCloseDownWait accepts only positive values.
	long closeDownWait = 10000;
	// Set by terminate or by an interrupt caught in run; once true, it stops the wait for
	// subscribers, makes terminate return false and makes hasFailed report true.
	boolean terminated = false;

	/**
	 * kickstart with Match masquerading as Game to implement GameBoundary,
	 * DEFAULT_NAME listening at DEFAULT_PORT
	 * 
	 * @param serverMatch
	 *            underlying playground
	 */
	public GameServer(Match serverMatch) {
		// Uses DEFAULT_GAME_NAME and DEFAULT_PORT, i.e. binds "MauMau" on port 4753.
		this(DEFAULT_GAME_NAME, DEFAULT_PORT, serverMatch);
	}

	/**
	 * kickstart with Match masquerading as Game, both son Game server
	 * 
	 * @param gameName
	 *            exported name, e.g. "Taxman:4752"
	 * @param serverPort
	 *            port to listen to calls from over the network
	 * @param serverMatch
	 *            underlying playground
	 */
	public GameServer(String gameName, int serverPort, Match serverMatch) {
		super("GameServer(" + gameName + ", " + serverPort + ", " + serverMatch.getName() + ')');
		match = serverMatch;
		servedMatchName = gameName.trim();
		servedPort = serverPort;
		// Overrides the thread name from the super call, e.g. "MauMau:4753"; this untrimmed form
		// is what getName() puts into log messages.
		setName(gameName + ':' + serverPort);
	}

	/**
	 * until terminated servers have played matches
	 */
	public void run() {
		// When binding fails, run only logs and returns, so the match is never started.
		if (networkStart()) {
			LOGGER.info("network is up, waiting for " + getNumberOfPlayers() + " players to subscribe to " + getName() + " ...");
			// Polls every Game.TIME_TO_SLEEP ms; controls gain boundaries through logIn, which
			// calls match.connectBoundary.
			while (!terminated && !match.getControls().gotAllControlsConnectedToBoundaries()) {
				try {
					sleep(Game.TIME_TO_SLEEP);
				} catch (InterruptedException i) {
					LOGGER.error(getName() + " failed waiting for subscribers", i);
					terminated = true;
				}
			}
			// A terminate or interrupt during the subscriber wait skips the match and goes
			// straight to networkStop.
			if (!terminated) {
				LOGGER.info(getName() + " got " + match.getControls().getNumberOfControlsWithBoundaryConnected() + " subscribers");
				match.start();
				// An interrupt here sets terminated but does not leave the loop; polling continues
				// until the match thread has ended.
				while (match.isAlive()) {
					try {
						sleep(Game.TIME_TO_SLEEP);
					} catch (InterruptedException i) {
						LOGGER.error(getName() + " failed waiting for " + match.getName(), i);
						terminated = true;
					}
				}
				LOGGER.info(match.getName() + " is done, waiting " + closeDownWait / 1000 + " sec. before closing down network ...");
				try {
					// An interrupt cuts this pause short, and the network is closed at once.
					sleep(closeDownWait);
				} catch (InterruptedException i) {
					LOGGER.warn(getName() + " failed waiting to close down", i);
					terminated = true;
				}
			}
			// Reached on both the normal and the terminated path, so the registry is released
			// either way.
			if (networkStop()) {
				LOGGER.info("network closed down for " + getName());
			}
		} else {
			LOGGER.error("network failed for " + getName());
		}
	}

	/**
	 * set up serving for clients over the network
	 * 
	 * @return server is running
	 */
	boolean networkStart() {
		// A registry that is held and still running is reused, and the method returns true without
		// binding again.
		if ((servedRegistry == null) || !servedRegistry.isRunning()) {
			try {
				servedRegistry = Simon.createRegistry(servedPort);
				servedRegistry.setClassLoader(GameBoundaryInterface.class.getClassLoader());
				// Differing class loaders are only logged; binding still goes ahead.
				if (!servedRegistry.getClassLoader().equals(PlayerBoundaryInterface.class.getClassLoader()) ||
					!servedRegistry.getClassLoader().equals(Thread.currentThread().getContextClassLoader())) {	// registry internals don't like diversity
					LOGGER.info("registry loads resources via " + servedRegistry.getClassLoader());
					LOGGER.info("dalrenex use                " + GameBoundaryInterface.class.getClassLoader());
					LOGGER.info("current thread employs       " + Thread.currentThread().getContextClassLoader());
				}
				// Publishes this object under servedMatchName so Simon clients can look it up by
				// that name on servedPort.
				servedRegistry.bindAndPublish(servedMatchName, this);
				LOGGER.info(servedMatchName + " bound to port " + servedPort);
				return true;
			}
			catch (IOException iE) {
				LOGGER.error("failed to bind " + servedMatchName + " to port " + servedPort, iE);
				// Stops a registry that was created before the failure and clears the field so a
				// later call starts again from scratch.
				if (servedRegistry != null) {
					servedRegistry.stop();
				}
				servedRegistry = null;
				return false;
			}
			catch (NameBindingException nE) {
				LOGGER.error("failed to bind " + servedMatchName + " to port " + servedPort, nE);
				if (servedRegistry != null) {
					servedRegistry.stop();
				}
				servedRegistry = null;
				return false;
			}
		}
		return true;
	}

	/**
	 * shut down serving for clients over the network
	 * 
	 * @return network services successfully closed
	 */
	synchronized boolean networkStop() {
		// Returns true only when the unbind succeeded, while the registry is stopped and cleared
		// either way; with no registry held it returns false.
		boolean shutDown = false;
		if (servedRegistry != null) {
			shutDown = servedRegistry.unbind(servedMatchName);
			servedRegistry.stop();
			servedRegistry = null;
		}
		if (shutDown) {
			LOGGER.info("unbound " + servedMatchName);
		}
		return shutDown;
	}

	/**
	 * @return wait after the match is done before closing down the network (ms)
	 */
	public long getCloseDownWait() {
		return closeDownWait;
	}
	
	/**
	 * set wait after the match is done before closing down the network
	 * 
	 * @param newCloseDownWait
	 *            wait ms
	 * @return accepted
	 */
	public boolean setCloseDownWait(long newCloseDownWait) {
		boolean set = false;
		// Zero or negative values are rejected, and so is the current value, e.g. 10000 while
		// closeDownWait is already 10000.
		if (newCloseDownWait > 0 && newCloseDownWait != closeDownWait) {
			LOGGER.info("setting closeDownWait to " + newCloseDownWait / 1000 + " sec");
			closeDownWait = newCloseDownWait;
			set = true;
		}
		return set;
	}

	/**
	 * make sure the wheels stop turning when this GameServer gets lost
	 */
	public void finalize() throws Throwable {
		networkStop();
		match = null;
		super.finalize();
	}

	
	public boolean terminate() {
		// Only the first call acts: it terminates the match, closes the network and interrupts
		// this thread to wake a sleep in run; later calls return false.
		if (!terminated) {
			terminated = true;
			if (match.terminate()) {
				LOGGER.info(match + " terminated");
			}
			networkStop();
			interrupt();
			return terminated;
		}
		return false;
	}

	// Done means the match has a winner.
	public boolean isDone() {
		return match.getWinner() != null;
	}

	public boolean hasFailed() {
		// Reports failure when this server or the match itself was terminated.
		return terminated || match.gotTerminated();
	}

	
	// GameBoundaryInterface methods
	
	public String logIn(PlayerBoundaryInterface remoteBoundary, String userName) throws GameServerException {
		// Refuses new logins once every control has a boundary, so no more than getNumberOfPlayers
		// clients are connected at once.
		if (match.getControls().gotAllControlsConnectedToBoundaries()) {
			GameServerException g = new GameServerException(getName() + " already got " + getNumberOfPlayers() + " players subscribed and is occupied, please check back later");
			LOGGER.warn(".logIn(" + remoteBoundary + ", " + userName + ')', g);
			throw g;
		}
		// login is built as name+time@address:port
		StringBuilder loginString = new StringBuilder(512);
		loginString.append(userName);
		loginString.append('+');
		loginString.append(System.currentTimeMillis());
		loginString.append('@');
		loginString.append(Simon.getRemoteInetSocketAddress(remoteBoundary).getAddress());
		loginString.append(':');
		loginString.append(Simon.getRemoteInetSocketAddress(remoteBoundary).getPort());
		// now shoot it all at a player proxy
		PlayerClientProxy proxy = new PlayerClientProxy(remoteBoundary, loginString.toString());
		// connectBoundary picks the control the proxy is attached to; storing the same string on
		// it lets getControl(logIn) find this player on later calls.
		PlayerControl control = match.connectBoundary(proxy);
		control.setLogInString(loginString.toString());	// save in slot
		LOGGER.info("connected " + control.getLogIn());
		return loginString.toString();
	}

	public boolean logOff(String logInString) throws GameServerException {
		// An unknown login both terminates the match and throws, unlike the hand-card and setName
		// calls, which return null or false.
		PlayerControl playerControl = match.getControls().getControl(logInString);
		if (playerControl == null) {
			GameServerException g = new GameServerException("received invalid login \"" + logInString + "\", closing down match");
			LOGGER.error(".logOff(" + logInString + ')', g);
			match.terminate();
			throw g;
		}
		if (playerControl.gotBoundary()) {
			LOGGER.info("disconnecting " + playerControl.getLogIn() + " (" + playerControl.getPlayer().getName() + ')');
		} else {
			LOGGER.warn(logInString + " (" + playerControl.getPlayer().getName() + ") not connected");
		}
		// Clearing the boundary frees this control, so getNumberOfVacantLogins counts it again;
		// the result comes straight from setBoundary.
		return playerControl.setBoundary(null);
	}
	
	public int getId(String logInString) throws GameServerException {
		PlayerControl playerControl = match.getControls().getControl(logInString);
		if (playerControl == null) {
			GameServerException g = new GameServerException("received invalid login \"" + logInString + "\", closing down match");
			LOGGER.error(".getId(" + logInString + ')', g);
			match.terminate();
			throw g;
		}
		return playerControl.getPlayer().getId();
	}
	
	public Card getHandCard(String logIn, int cardNumber) {
		PlayerControl playerControl = match.getControls().getControl(logIn);
		if (playerControl == null) {
			LOGGER.error(".getHandCard(" + logIn + ", " + cardNumber + ") - received invalid login \"" + logIn + "\", closing down match");
			match.terminate();
			return null;
		}
		ArrayList<Card> handCards = playerControl.getPlayer().getHandCards();
		// Out-of-range numbers give null without ending the match, e.g. number 5 for a hand of 5
		// cards, whose valid positions are 0 to 4.
		if (handCards == null || cardNumber < 0 || cardNumber >= handCards.size()) {
			LOGGER.warn(".getHandCard(" + logIn + ", " + cardNumber + ") - card number out of range");
			return null;
		}
		return handCards.get(cardNumber);
	}

	public ArrayList<Card> getHandCards(String logIn) {
		PlayerControl playerControl = match.getControls().getControl(logIn);
		if (playerControl == null) {
			LOGGER.error(".getHandCards(" + logIn + ") - received invalid login \"" + logIn + "\", closing down match");
			match.terminate();
			return null;
		}
		// Returns the list exactly as the player model hands it out.
		return playerControl.getPlayer().getHandCards();
	}
	
	public boolean setName(String logIn, String newName) {
		PlayerControl playerControl = match.getControls().getControl(logIn);
		if (playerControl == null) {
			LOGGER.error(".setName(" + logIn + ", " + newName + ") - received invalid login \"" + logIn + "\", closing down match");
			match.terminate();
			return false;
		}
		return playerControl.getPlayer().setName(newName);
	}

	public String getTableName() {
		return servedMatchName;
	}
	
	Date getCompileTimeStamp() throws IOException {
		// Reads the last-modified time of this class's own .class resource, using the system
		// loader when the class has no loader of its own.
		ClassLoader loader = getClass().getClassLoader();
		String filename = getClass().getName().replace('.', '/') + ".class";
		URL resource = null;
		if (loader != null) {
			resource = loader.getResource(filename);
		} else {
			resource = ClassLoader.getSystemResource(filename);
		}
		URLConnection connection = resource.openConnection();
		long time = connection.getLastModified();
		// A last-modified time of 0 means unknown, so null is returned.
		if (time != 0) {
			return new Date(time);
		}
		return null;
	}
	
	public String getServerId() {
		try {
			Date compileTimeStamp = getCompileTimeStamp();
			// Clients compare this string with their own; null means the time could not be
			// determined.
			return compileTimeStamp != null ? compileTimeStamp.toString() : null;
		} catch (IOException e) {
			LOGGER.error(".getServerId()", e);
			return null;
		}
	}
	
	public boolean deniesJackOnJack() {
		return match.getTable().deniesJackOnJack();
	}
	
	public int getMinusPoints(int playerId) throws IllegalArgumentException {
		// A null control means no player has this id; the exception text gives the valid range,
		// e.g. [0 .. 3] for four players.
		PlayerControl playerControl = match.getControls().getControl(playerId);
		if (playerControl == null) {
			IllegalArgumentException i = new IllegalArgumentException("playerId " + playerId + " is out of range [0 .. " + (match.getTable().getNumberOfPlayers() - 1) + ']');
			LOGGER.warn(".getMinusPoints(" + playerId + ')', i);
			throw i;
		}
		return playerControl.getPlayer().getMinusPoints();
	}

	public int getGamesWon(int playerId) throws IllegalArgumentException {
		PlayerControl playerControl = match.getControls().getControl(playerId);
		if (playerControl == null) {
			IllegalArgumentException i = new IllegalArgumentException("playerId " + playerId + " is out of range [0 .. " + (match.getTable().getNumberOfPlayers() - 1) + ']');
			LOGGER.warn(".getGamesWon(" + playerId + ')', i);
			throw i;
		}
		return playerControl.getPlayer().getGamesWon();
	}

	public int getNumberOfHandCards(int playerId) throws IllegalArgumentException {
		PlayerControl playerControl = match.getControls().getControl(playerId);
		if (playerControl == null) {
			IllegalArgumentException i = new IllegalArgumentException("playerId " + playerId + " is out of range [0 .. " + (match.getTable().getNumberOfPlayers() - 1) + ']');
			LOGGER.warn(".getNumberOfHandCards(" + playerId + ')', i);
			throw i;
		}
		return playerControl.getPlayer().getNumberOfHandCards();
	}
	
	public String getName(int playerId) throws IllegalArgumentException {
		PlayerControl playerControl = match.getControls().getControl(playerId);
		if (playerControl == null) {
			IllegalArgumentException i = new IllegalArgumentException("playerId " + playerId + " is out of range [0 .. " + (match.getTable().getNumberOfPlayers() - 1) + ']');
			LOGGER.warn(".getName(" + playerId + ')', i);
			throw i;
		}
		return playerControl.getPlayer().getName();
	}

	// ObservableTable
	
	public boolean registerTableObserver(TableObserver observer) {
		// Observers register with the table, not with this server.
		return match.getTable().registerTableObserver(observer);
	}
	
	public boolean unregisterTableObserver(TableObserver observer) {
		return match.getTable().unregisterTableObserver(observer);
	}

	// ObservableMatch
	public int getMatchPoints() {
		return match.getMatchPoints();
	}

	public int getNumberOfCards() {
		return match.getTable().getNumberOfCards();
	}
	
	public boolean nextGameStartsWithPreviousWinner() {
		return match.nextGameStartsWithPreviousWinner();
	}

	public int getNumberOfPlayers() {
		return match.getTable().getNumberOfPlayers();
	}
	
	// Vacant logins are controls still without a boundary, e.g. 2 when two of four players have
	// logged in.
	public int getNumberOfVacantLogins() {
		return match.getControls().getNumberOfControlsWithoutBoundaryConnected();
	}

	public Card getStackingsTop() {
		return match.getTable().getStackingsTop();
	}

	public boolean gotIntermitted() {
		return match.getTable().gotIntermitted();
	}
	
	public int getNumberOfCardsOnStacking() {
		return match.getTable().getNumberOfCardsOnStacking();
	}
	
	public int getNumberOfCardsOnTalon() {
		return match.getTable().getNumberOfCardsOnTalon();
	}

	public int getNumberOfPenaltyCards() {
		return match.getTable().getNumberOfPenaltyCards();
	}

	public FrenchCard.Suit getSuitRequired() {
		return match.getTable().getSuitRequired();
	}

	public boolean gotSuitRequired() {
		return match.getTable().gotSuitRequired();
	}

	public boolean isDecidedOnMinusPoints() {
		return match.isDecidedOnMinusPoints();
	}

	public boolean registerMatchObserver(MatchObserver observer) {
		return match.registerMatchObserver(observer);
	}
	
	public boolean unregisterMatchObserver(MatchObserver observer) {
		return match.unregisterMatchObserver(observer);
	}

	public int getNumberOfGamesStarted() {
		return match.getNumberOfGamesStarted();
	}

	public int getNumberOfGamesUndecided() {
		return match.getNumberOfGamesUndecided();
	}

	public int getNumberOfGamesDecided() {
		return match.getNumberOfGamesDecided();
	}
}
