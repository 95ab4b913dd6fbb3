/*
 * Forwards one player's calls to a remote game object obtained through a SIMON name lookup, so the
 * client can use it like a local GameBoundaryInterface. The constructor looks up the remote
 * object, logs in, fetches the id, sends the name and registers the local player as table and
 * match observer; if any step fails it logs off and rethrows. The methods share the connected
 * flag, the login string, the id and the remote reference: each forwarding method checks connected
 * first, and a SimonRemoteException clears it, so later calls return -1, null or false without
 * touching the network. Game settings are cached after the first successful fetch.
 * getGameServerProxy wraps construction and returns an unconnected proxy on failure.
 */
package dalrenex.remote.maumau;

import dalrenex.model.FrenchCard;
import dalrenex.model.maumau.Card;
import dalrenex.view.maumau.MatchObserver;
import dalrenex.view.maumau.TableObserver;

import de.root1.simon.ClosedListener;
import de.root1.simon.Lookup;
import de.root1.simon.Simon;
import de.root1.simon.exceptions.EstablishConnectionFailed;
import de.root1.simon.exceptions.LookupFailedException;
import de.root1.simon.exceptions.SimonRemoteException;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Represents the remote GameServer on the client side and forwards
 * the calls of one player to it.
<p>
 * Operations that are invalid in the context of one player
 * throw exceptions when called on a GameServer proxy.
 */
public class GameServerProxy implements GameBoundaryInterface, ClosedListener {

  //{ miscellaneous
  static final Logger LOGGER = Logger.getLogger(GameServerProxy.class);
  //}

  //{ communication
  PlayerBoundaryInterface localPlayer = null;
  /**
   * Null until the lookup succeeds and set back to null by logOff(String); forwarding methods only
   * dereference it while connected is true.
   */
  GameBoundaryInterface remoteGame = null;
  String remoteHostName;
  String remoteGameName;
  /**
   * Stays empty until the server accepts the login. The login-checking methods compare their
   * argument against it, and the constructor's error path uses its length to tell whether a
   * server-side logoff is needed.
   */
  String login = "";
  /**
   * Gates every remote call. It becomes true after the lookup and false through logOff, closed()
   * or a remote failure in a forwarding method.
   */
  boolean connected = false;
  int remotePortNumber = -1;
  /**
   * Server-side player id, -1 until getId succeeds; the parameterless player getters pass it on.
   */
  int id = -1;
  /**
   * Kept so logOff can release the remote reference; set to null afterwards, which makes a later
   * logOff() return false at once.
   */
  Lookup nameLookup;
  //}

  /**
 * our constructor: creates a lookup instance, looks up the remote game server object,
   * registers this proxy as its closed listener, logs in and registers the local player
   * as table and match observer.
 */
  public GameServerProxy(PlayerBoundaryInterface localCallBack,
                         String localUsersName,
                         String remoteGameName,
                         String remoteHostName,
                         int remotePortNumber)
      throws EstablishConnectionFailed, GameServerException, IOException, LookupFailedException, de.root1.simon.exceptions.SimonRemoteException
  {
    this.localPlayer = localCallBack;
    this.remoteGameName = remoteGameName;
    this.remoteHostName = remoteHostName;
    this.remotePortNumber = remotePortNumber;

    // The lookup targets the given host and port; remoteGameName is resolved through it below.
    nameLookup = Simon.createNameLookup(this.remoteHostName, this.remotePortNumber);
    // remote classes are resolved with the class loader of the dalrenex classes
    nameLookup.setClassLoader(PlayerBoundaryInterface.class.getClassLoader());
    // Logs only when the lookup, the dalrenex classes or the current thread use different class
    // loaders. Nothing is changed here; the output only helps trace class resolution.
    if (!nameLookup.getClassLoader().equals(PlayerBoundaryInterface.class.getClassLoader()) ||
        !nameLookup.getClassLoader().equals(Thread.currentThread().getContextClassLoader())) {
      LOGGER.info("lookup loads resources via " + nameLookup.getClassLoader());
      LOGGER.info("dalrenex use              " + PlayerBoundaryInterface.class.getClassLoader());
      LOGGER.info("current thread employs     " + Thread.currentThread().getContextClassLoader());
    }

    // use nameLookup...
    remoteGame = (GameBoundaryInterface)nameLookup.lookup(this.remoteGameName);
    // Makes SIMON call closed() on this proxy when the connection to remoteGame ends.
    nameLookup.addClosedListener(remoteGame, this);
    // Set before the login steps, because the error path's logOff relies on it to decide whether
    // to unregister observers and log off remotely.
    connected = true;

    // The order matters: logIn yields the login string, and getId and setName both need it.
    try {
      // try log on
      login = remoteGame.logIn(localPlayer, localUsersName);

      // The server assigns the id; getMinusPoints(), getGamesWon(), getNumberOfHandCards() and
      // getName() depend on it.
      id = remoteGame.getId(login);
      // inform the server of our name
      remoteGame.setName(login, localUsersName);

      // finally add ourselves as observer.
      remoteGame.registerTableObserver(localPlayer);
      remoteGame.registerMatchObserver(localPlayer);
    } catch (GameServerException | RuntimeException e) {
      // A refused login leaves nothing to log off on the server; the reference is released anyway.
      connected = login.length() > 0;
      // logOff() passes the stored login, so the login check in logOff(String) passes even when it
      // is "".
      logOff();
      // Rethrown so that getGameServerProxy can log the failure and fall back to an unconnected
      // proxy.
      throw e;
    }

    LOGGER.info(GameServerProxy.class.getSimpleName() + " connected " + remoteGame.getClass().getSimpleName()
                + " to " + this.remoteGameName + '@' + this.remoteHostName + ':' + this.remotePortNumber
                + ", received login: " + login + " (id " + id + ')');
  } // our constructor

  //{ GameBoundaryInterface

  public String logIn(PlayerBoundaryInterface remoteBoundary, String userName)
      throws GameServerException
  {
    // Logging in happens only inside the constructor, so a second login through the proxy is
    // always refused.
    GameServerException g = new GameServerException(this.getClass().getSimpleName() + ".logIn(" + remoteBoundary + ", " + userName + ") not supported");
    LOGGER.error("proxy irregular call", g);
    throw g;
  }

  /**
   * Wraps logOff(String) with the proxy's own login and turns its exception into a false result,
   * which lets the constructor's catch block call it.
   */
  public boolean logOff()
  {
    // Once the reference is released, the stored login is not used and false is returned.
    if (nameLookup != null)
    {
      try
      {
        // Because login is passed to itself, the invalid-login branch cannot fire from here.
        return logOff(login);
      }
      catch (GameServerException g)
      {
        LOGGER.error(".logOff()", g);
        return false;
      }
    }
    else return false;
  }

  public boolean logOff(String logInString)
      throws GameServerException
  {
    // Only the proxy's own login is accepted. A null argument also fails the check, because login
    // itself is never null.
    if (!login.equals(logInString))
    {
      GameServerException g = new GameServerException(this.getClass().getSimpleName() + ".logOff(" + logInString + ") uses invalid login");
      LOGGER.error("proxy irregular call", g);
      throw g;
    }

    boolean logOutResult = false;

    // The observers are unregistered first, while connected and remoteGame are still set, since
    // both unregister methods need them.
    if (connected) {
      LOGGER.info("explicit disconnect " + logInString);
      unregisterTableObserver(localPlayer);
      unregisterMatchObserver(localPlayer);
      if (remoteGame != null && logInString != null) {
        try {
          logOutResult = remoteGame.logOff(logInString);
        } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
          LOGGER.error(".logOff(" + logInString + ')', sRE);
        }
      }
    }

    // release the remote reference obtained by the lookup
    if (nameLookup != null && remoteGame != null && nameLookup.release(remoteGame)) {
      LOGGER.info(GameServerProxy.class.getSimpleName() + " singed off " + remoteGame.getClass().getSimpleName()
                 + " from " + remoteGameName + '@' + remoteHostName + ':' + remotePortNumber);
    }
    // From here on the proxy is inert: every forwarding method returns its failure value, and a
    // repeated logOff() returns false.
    remoteGame = null;
    nameLookup = null;

    connected = false;

    return logOutResult;
  }

  /**
   * Answered locally without a remote call; the value is -1 when the login never completed.
   */
  public int getId() { return id; }
  /**
   * A proxy speaks for one player only, so looking up other logins is refused with an exception.
   */
  public int getId(String logInString)
      throws GameServerException
  { GameServerException g = new GameServerException(this.getClass().getSimpleName() + ".getId(" + logInString + ") not supported");
    LOGGER.error("proxy irregular call", g);
    throw g; }

  public Card getHandCard(int cardNumber) { return getHandCard(login, cardNumber); }
  public Card getHandCard(String logInString, int cardNumber) {
    // A mismatched login returns null without any remote call.
    if (!login.equals(logInString)) {
      LOGGER.error(".getHandCard(" + logInString + ", " + cardNumber + ") uses invalid login, returning null");
      return null;
    } else {
      if (connected) {
        try {
          return remoteGame.getHandCard(logInString, cardNumber);
        } catch (IndexOutOfBoundsException iE) {
          LOGGER.error(".getHandCard(" + logInString + ", " + cardNumber + ')', iE);
          return null;
        } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
          // A transport failure clears connected, so every later call short-circuits to the
          // not-connected branch.
          LOGGER.error(".getHandCard(" + logInString + ", " + cardNumber + ')', sRE);
          connected = false;
          return null;
        }
      } else {
        LOGGER.warn(".getHandCard(" + logInString + ", " + cardNumber + ") is not connected");
        return null;
      }
    }
  }

  public ArrayList<Card> getHandCards() { return getHandCards(login); }
  /**
   * This follows the same login, connected and failure rules as getHandCard, without the index
   * case.
   */
  public ArrayList<Card> getHandCards(String logInString) {
    if (!login.equals(logInString)) {
      LOGGER.error(".getHandCards(" + logInString + ") uses invalid login, returning null");
      return null;
    } else if (connected) {
      try {
        return remoteGame.getHandCards(logInString);
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".getHandCards(" + logInString + ')', sRE);
        connected = false;
        return null;
      }
    } else {
      LOGGER.warn(".getHandCards(" + logInString + ") is not connected");
      return null;
    }
  }

  public boolean setName(String newName) { return setName(login, newName); }
  /**
   * A mismatched login or a failure yields false. A remote failure also drops the connection.
   */
  public boolean setName(String logInString, String newName) {
    if (!login.equals(logInString)) {
      LOGGER.error(".setName(" + logInString + ", " + newName + ") uses invalid login");
      return false;
    } else {
      if (connected) {
        try {
          return remoteGame.setName(logInString, newName);
        } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
          LOGGER.error(".setName(" + logInString + ", " + newName + ')', sRE);
          connected = false;
          return false;
        }
      } else {
        LOGGER.warn(".setName(" + logInString + ", " + newName + ") is not connected");
        return false;
      }
    }
  }

  /**
   * Null means not fetched yet. Once fetched the name is never refreshed. If the server returns
   * null, the next call asks again.
   */
  String cachedTableName = null;
  public String getTableName() {
    // When disconnected before the first fetch, the method returns null without logging.
    if (connected && cachedTableName == null) {
      try {
        cachedTableName = remoteGame.getTableName();
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".getTableName()", sRE);
        connected = false;
      }
    }
    return cachedTableName;
  }

  /**
   * This uses the same fetch-once cache as cachedTableName.
   */
  String cachedServerId = null;
  public String getServerId() {
    if (connected && cachedServerId == null) {
      try {
        cachedServerId = remoteGame.getServerId();
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".getServerId()", sRE);
        connected = false;
      }
    }
    return cachedServerId;
  }

  /**
   * -1 marks the value as unfetched. Any negative answer from the server keeps the cache empty, so
   * it is requested again next time.
   */
  int cachedMatchPoints = -1;
  public int getMatchPoints() {
    if (connected && cachedMatchPoints < 0) {
      try {
        cachedMatchPoints = remoteGame.getMatchPoints();
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".getMatchPoints()", sRE);
        connected = false;
      }
    }
    return cachedMatchPoints;
  }

  /**
   * The player's own id is used, so this returns -1 before login.
   */
  public int getMinusPoints() { return getMinusPoints(id); }
  public int getMinusPoints(int playerId) {
    if (connected) {
      try {
        return remoteGame.getMinusPoints(playerId);
      } catch (IllegalArgumentException iE) {
        LOGGER.error(".getMinusPoints(" + playerId + ')', iE);
        return -1;
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".getMinusPoints(" + playerId + ')', sRE);
        connected = false;
        return -1;
      }
    } else {
      LOGGER.warn(".getMinusPoints(" + playerId + ") is not connected");
      return -1;
    }
  }
  /**
   * Same pattern as getMinusPoints: the own id by default, -1 on a bad id, and disconnect on a
   * transport failure.
   */
  public int getGamesWon() { return getGamesWon(id); }
  public int getGamesWon(int playerId) {
    if (connected) {
      try {
        return remoteGame.getGamesWon(playerId);
      } catch (IllegalArgumentException iE) {
        LOGGER.error(".getGamesWon(" + playerId + ')', iE);
        return -1;
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".getGamesWon(" + playerId + ')', sRE);
        connected = false;
        return -1;
      }
    } else {
      LOGGER.warn(".getGamesWon(" + playerId + ") is not connected");
      return -1;
    }
  }

  /**
   * Same pattern: the own id by default, -1 on a bad id or a failure.
   */
  public int getNumberOfHandCards() { return getNumberOfHandCards(id); }
  public int getNumberOfHandCards(int playerId) {
    if (connected) {
      try {
        return remoteGame.getNumberOfHandCards(playerId);
      } catch (IllegalArgumentException iE) {
        LOGGER.error(".getNumberOfHandCards(" + playerId + ')', iE);
        return -1;
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".getNumberOfHandCards(" + playerId + ')', sRE);
        connected = false;
        return -1;
      }
    } else {
      LOGGER.warn(".getNumberOfHandCards(" + playerId + ") is not connected");
      return -1;
    }
  }

  /**
   * This returns null instead of -1 on a bad id, a failure or no connection.
   */
  public String getName() { return getName(id); }
  public String getName(int playerId) {
    if (connected) {
      try {
        return remoteGame.getName(playerId);
      } catch (IllegalArgumentException iE) {
        LOGGER.error(".getName(" + playerId + ')', iE);
        return null;
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".getName(" + playerId + ')', sRE);
        connected = false;
        return null;
      }
    } else {
      LOGGER.warn(".getName(" + playerId + ") is not connected");
      return null;
    }
  }

  /**
   * Forwards the observer as given. The constructor calls the remote object directly instead,
   * before these methods are reachable.
   */
  public boolean registerTableObserver(TableObserver observer) {
    if (connected) {
      try {
        return remoteGame.registerTableObserver(observer);
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".registerTableObserver(" + observer + ')', sRE);
        connected = false;
        return false;
      }
    } else {
      LOGGER.warn(".registerTableObserver(" + observer + ") is not connected");
      return false;
    }
  }

  /**
   * logOff(String) calls this before the remote logoff, while connected is still true.
   */
  public boolean unregisterTableObserver(TableObserver observer) {
    if (connected) {
      try {
      return remoteGame.unregisterTableObserver(observer);
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".unregisterTableObserver(" + observer + ')', sRE);
        connected = false;
        return false;
      }
    } else {
      LOGGER.warn(".unregisterTableObserver(" + observer + ") is not connected");
      return false;
    }
  }

  /**
   * Tri-state cache: -1 means unknown, 0 means false and 1 means true. An int is used because a
   * boolean cannot mark the unfetched state.
   */
  int cachedDeniesJackOnJack = -1;
  public boolean deniesJackOnJack() {
    if (connected && cachedDeniesJackOnJack < 0) {
      try {
        if (remoteGame.deniesJackOnJack()) cachedDeniesJackOnJack = 1;
        else cachedDeniesJackOnJack = 0;
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".deniesJackOnJack()", sRE);
        connected = false;
      }
    }
    // While unknown, for example when called disconnected before any fetch, -1 == 1 is false, so
    // the method reports false.
    return cachedDeniesJackOnJack == 1; }

  int cachedNumberOfCards = -1;
  public int getNumberOfCards() {
    if (connected && cachedNumberOfCards < 0) {
      try {
        cachedNumberOfCards = remoteGame.getNumberOfCards();
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".getNumberOfCards()", sRE);
        connected = false;
      }
    }
    return cachedNumberOfCards;
  }

  /**
   * Cached like the other settings. A count of -1 means unknown or never fetched.
   */
  int cachedNumberOfPlayers = -1;
  public int getNumberOfPlayers() {
    if (connected && cachedNumberOfPlayers < 0) {
      try {
        cachedNumberOfPlayers = remoteGame.getNumberOfPlayers();
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".getNumberOfPlayers()", sRE);
        connected = false;
      }
    }
    return cachedNumberOfPlayers;
  }

  /**
   * Not cached, because the number of free seats changes as players log in and off.
   */
  public int getNumberOfVacantLogins() {
    if (connected) {
      try {
        return remoteGame.getNumberOfVacantLogins();
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".getNumberOfVacantLogins()", sRE);
        connected = false;
        return -1;
      }
    } else {
      LOGGER.warn(".getNumberOfVacantLogins() is not connected");
      return -1;
    }
  }

  /**
   * Game state like the stacking's top card changes every move, so it is fetched each time and
   * never cached.
   */
  public Card getStackingsTop() {
    if (connected) {
      try {
        return remoteGame.getStackingsTop();
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".getStackingsTop()", sRE);
        connected = false;
        return null;
      }
    } else {
      LOGGER.warn(".getStackingsTop() is not connected");
      return null;
    }
  }


  /**
   * Returns false both for "not intermitted" and for failure or no connection, so callers cannot
   * tell these apart.
   */
  public boolean gotIntermitted() {
    if (connected) {
      try {
        return remoteGame.gotIntermitted();
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".gotIntermitted()", sRE);
        connected = false;
        return false;
      }
    } else {
      LOGGER.warn(".gotIntermitted() is not connected");
      return false;
    }
  }
  /**
   * Like the other live counters, this returns -1 for failure or no connection.
   */
  public int getNumberOfCardsOnStacking() {
    if (connected) {
      try {
        return remoteGame.getNumberOfCardsOnStacking();
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".getNumberOfCardsOnStacking()", sRE);
        connected = false;
        return -1;
      }
    } else {
      LOGGER.warn(".getNumberOfCardsOnStacking() is not connected");
      return -1;
    }
  }

  public int getNumberOfCardsOnTalon() {
    if (connected) {
      try {
        return remoteGame.getNumberOfCardsOnTalon();
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".getNumberOfCardsOnTalon()", sRE);
        connected = false;
        return -1;
      }
    } else {
      LOGGER.warn(".getNumberOfCardsOnTalon() is not connected");
      return -1;
    }
  }

  public int getNumberOfPenaltyCards() {
    if (connected) {
      try {
        return remoteGame.getNumberOfPenaltyCards();
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".getNumberOfPenaltyCards()", sRE);
        connected = false;
        return -1;
      }
    } else {
      LOGGER.warn(".getNumberOfPenaltyCards() is not connected");
      return -1;
    }
  }

  /**
   * Null is returned both when not connected and on a transport failure.
   */
  public FrenchCard.Suit getSuitRequired() {
    if (connected) {
      try {
        return remoteGame.getSuitRequired();
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".getSuitRequired()", sRE);
        connected = false;
        return null;
      }
    } else {
      LOGGER.warn(".getSuitRequired() is not connected");
      return null;
    }
  }

  /**
   * A false result can also mean the connection failed; isConnected() tells the two apart.
   */
  public boolean gotSuitRequired() {
    if (connected) {
      try {
        return remoteGame.gotSuitRequired();
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".gotSuitRequired()", sRE);
        connected = false;
        return false;
      }
    } else {
      LOGGER.warn(".gotSuitRequired() is not connected");
      return false;
    }
  }

  /**
   * Same forwarding pattern as registerTableObserver.
   */
  public boolean registerMatchObserver(MatchObserver observer) {
      if (connected) {
        try {
          return remoteGame.registerMatchObserver(observer);
        } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
          LOGGER.error(".registerMatchObserver(" + observer + ')', sRE);
          connected = false;
          return false;
        }
      } else {
        LOGGER.warn(".registerMatchObserver(" + observer + ") is not connected");
        return false;
      }
  }

  public boolean unregisterMatchObserver(MatchObserver observer) {
      if (connected) {
        try {
        return remoteGame.unregisterMatchObserver(observer);
        } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
          LOGGER.error(".unregisterMatchObserver(" + observer + ')', sRE);
          connected = false;
          return false;
        }
      } else {
        LOGGER.warn(".unregisterMatchObserver(" + observer + ") is not connected");
        return false;
      }
  }

  /**
   * The game counters are live values, fetched on every call, with -1 on failure.
   */
  public int getNumberOfGamesStarted() {
    if (connected) {
      try {
        return remoteGame.getNumberOfGamesStarted();
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".getNumberOfGamesStarted()", sRE);
        connected = false;
        return -1;
      }
    } else {
      LOGGER.warn(".getNumberOfGamesStarted() is not connected");
      return -1;
    }
  }

  public int getNumberOfGamesDecided() {
    if (connected) {
      try {
        return remoteGame.getNumberOfGamesDecided();
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".getNumberOfGamesDecided()", sRE);
        connected = false;
        return -1;
      }
    } else {
      LOGGER.warn(".getNumberOfGamesDecided() is not connected");
      return -1;
    }
  }

  public int getNumberOfGamesUndecided() {
    if (connected) {
      try {
        return remoteGame.getNumberOfGamesUndecided();
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".getNumberOfGamesUndecided()", sRE);
        connected = false;
        return -1;
      }
    } else {
      LOGGER.warn(".getNumberOfGamesUndecided() is not connected");
      return -1;
    }
  }

  /**
   * Tri-state cache in the same way as cachedDeniesJackOnJack.
   */
  int cachedNextGameStartsWithPreviousWinner = -1;
  public boolean nextGameStartsWithPreviousWinner() {
    if (connected && cachedNextGameStartsWithPreviousWinner < 0) {
      try {
        if (remoteGame.nextGameStartsWithPreviousWinner()) cachedNextGameStartsWithPreviousWinner = 1;
        else cachedNextGameStartsWithPreviousWinner = 0;
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".nextGameStartsWithPreviousWinner()", sRE);
        connected = false;
      }
    }
    return cachedNextGameStartsWithPreviousWinner == 1; }

  /**
   * Tri-state cache; an unknown state reports false.
   */
  int cachedDecideFlag = -1;
  public boolean isDecidedOnMinusPoints() {
    if (connected && cachedDecideFlag < 0) {
      try {
        if (remoteGame.isDecidedOnMinusPoints()) cachedDecideFlag = 1;
        else cachedDecideFlag = 0;
      } catch (de.root1.simon.exceptions.SimonRemoteException sRE) {
        LOGGER.error(".isDecidedOnMinusPoints()", sRE);
        connected = false;
      }
    }
    return cachedDecideFlag == 1; }
  //}

  //{ special

  public boolean isConnected() { return connected; }

  /**
   * Called by SIMON through the listener registered in the constructor. Only connected is cleared;
   * remoteGame and nameLookup are kept, so a later logOff can still release the reference.
   */
  public void closed() {
    if (connected) {
      LOGGER.info("implicit disconnect");
    }
    connected = false;
  } // closed

  /**
   * Leaves connected false and login empty, so every forwarding method returns its failure value
   * and isConnected() reports false.
   */
  GameServerProxy(PlayerBoundaryInterface localCallBack)
  {
    localPlayer = localCallBack;
  } // unconnected proxy

  /**
  * always returns a valid reference (fault  tolerant).
  * You'll find out whether connecting to the server was successfully done
  * by means of isConnected(). On failure, isConnected()
  * returns false.
  */
  public static GameServerProxy getGameServerProxy(PlayerBoundaryInterface localCallBack,
                                                   String playerClientName,
                                                   String remoteGameName,
                                                   String remoteHostName,
                                                   int remotePortNumber)
  {
    // Built first so that a usable reference remains when the connecting constructor throws.
    GameServerProxy connection = new GameServerProxy(localCallBack); // fault  tolerance
    try
    {
      // The names are trimmed before the lookup, so stray spaces do not break it; this needs both
      // names to be non-null.
      connection = new GameServerProxy(localCallBack, playerClientName, remoteGameName.trim(), remoteHostName.trim(), remotePortNumber);
    }
    catch (EstablishConnectionFailed eE)
    {
      // Each checked failure is logged and leaves connection as the unconnected proxy. A
      // RuntimeException rethrown by the constructor is not caught and leaves this method.
      LOGGER.error("failed to connect " + localCallBack + " to " + remoteGameName + '@' + remoteHostName + ':' + remotePortNumber, eE);
    }
    catch (GameServerException gE)
    {
      LOGGER.error("failed to connect " + localCallBack + " to " + remoteGameName + '@' + remoteHostName + ':' + remotePortNumber, gE);
    }
    catch (IOException iE)
    {
      LOGGER.error("failed to connect " + localCallBack + " to " + remoteGameName + '@' + remoteHostName + ':' + remotePortNumber, iE);
    }
    catch (LookupFailedException lE)
    {
      LOGGER.error("failed to connect " + localCallBack + " to " + remoteGameName + '@' + remoteHostName + ':' + remotePortNumber, lE);
    }
    catch (de.root1.simon.exceptions.SimonRemoteException sRE)
    {
      LOGGER.error("failed to connect " + localCallBack + " to " + remoteGameName + '@' + remoteHostName + ':' + remotePortNumber, sRE);
    }
    // This is either the connected proxy or the fallback built above; isConnected() tells which.
    return connection;
  } // getGameServerProxy
  //}

} // GameServerProxy
