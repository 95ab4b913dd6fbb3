package dalrenex.remote.maumau;

import dalrenex.model.FrenchCard;
import dalrenex.model.maumau.Card;
import dalrenex.model.maumau.Player;

import de.root1.simon.exceptions.SimonRemoteException;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Remote proxy for a player: forwards every method call to the remote player.
 * If a SimonRemoteException occurs, it logs the error, marks itself as disconnected
 * and returns null where a value is expected. Once disconnected, calls are only
 * logged and not forwarded any more.
 */
public class PlayerClientProxy implements PlayerBoundaryInterface
{
  /**
   * Shared by all proxies. Failed remote calls are logged as errors with the caught exception.
   * Calls made after that are only logged as warnings.
   */
  static final Logger LOGGER = Logger.getLogger(PlayerClientProxy.class);

  /**
   * The remote player all calls are forwarded to.
   */
  PlayerBoundaryInterface remotePlayer; 

  /**
   * If false, the proxy is no longer useable.
   */
  boolean connected; 

  Player player;

  /**
   * Creates a remote proxy.
   * 
   * @param remotePlayer controller to forward method calls to
   * @param logIn argument received when logging a player in (only logged)
   */
  public PlayerClientProxy(PlayerBoundaryInterface remotePlayer, String logIn) 
  {
    // Starts as connected. Nothing in this class sets the flag back to true, so one failed remote
    // call disables the proxy for good.
    connected = true;
    this.remotePlayer = remotePlayer;
    // remotePlayer must not be null: its class name is read here, so a null argument throws
    // NullPointerException in the constructor. logIn is only logged, and a null one is printed as
    // "null".
    LOGGER.info(
      PlayerClientProxy.class.getSimpleName() + 
      " connected " + this.remotePlayer.getClass().getSimpleName() + 
      ", sent login: " + logIn
    );
  }

  /**
   * Asks the remote player for the card to put.
   *
   * @param moveNumber number of the move
   *
   * @return the card chosen by the remote player, or null if none was chosen or the
   * remote player is not reachable
   */
  public Card getCardToPut(int moveNumber)
  {
    // Checked before every forward, so a proxy that failed once makes no further remote call and
    // returns null at once.
    if (connected)
    {
      try
      {
        // Only SimonRemoteException is handled. Any other exception from the remote call reaches
        // the caller and leaves connected unchanged.
        return remotePlayer.getCardToPut(moveNumber);
      }
      catch (SimonRemoteException sRE)
      {
        LOGGER.error(".getCardToPut(" + moveNumber + ") caught exception, returning null", sRE);
        // Clearing the flag before returning lets isConnected report the failure. That is the only
        // way a caller can tell this null from a null chosen by the remote player.
        connected = false;
        return null;
      }
    }
    else
    {
      // A null result here does not mean the player chose nothing, so callers should check
      // isConnected before reading null as a choice.
      LOGGER.warn(".getCardToPut(" + moveNumber + ") not connected, returning null");
      return null;
    }
  }

  /**
   * Asks the remote player for the suit to require.
   *
   * @param moveNumber number of the move
   *
   * @return the suit chosen by the remote player, or null if none was chosen or the
   * remote player is not reachable
   */
  public FrenchCard.Suit getSuitRequired(int moveNumber)
  {
    if (connected)
    {
      try
      {
        // Same contract as getCardToPut: null stands either for no suit chosen or for an
        // unreachable player.
        return remotePlayer.getSuitRequired(moveNumber);
      }
      catch (SimonRemoteException sRE)
      {
        LOGGER.error(".getSuitRequired(" + moveNumber + ") caught exception, returning null", sRE);
        connected = false;
        return null;
      }
    }
    else
    {
      LOGGER.warn(".getSuitRequired(" + moveNumber + ") not connected, returning null");
      return null;
    }
  }

  /**
   * Asks the remote player for the announcement to make.
   *
   * @param moveNumber number of the move
   *
   * @return the announcement chosen by the remote player, or null if none was chosen or the
   * remote player is not reachable
   */
  public Card.Announcement getAnnouncement(int moveNumber)
  {
    if (connected)
    {
      try
      {
        return remotePlayer.getAnnouncement(moveNumber);
      }
      catch (SimonRemoteException sRE)
      {
        LOGGER.error(".getAnnouncement(" + moveNumber + ") caught exception, returning null", sRE);
        // From here on, every method of this proxy only logs and returns without contacting the
        // remote player.
        connected = false;
        return null;
      }
    }
    else
    {
      LOGGER.warn(".getAnnouncement(" + moveNumber + ") not connected, returning null");
      return null;
    }
  }

  /**
   * Reports the local flag only and does not contact the remote player. A broken connection shows
   * up here only after some forwarded call has failed.
   */
  public boolean isConnected()
  {
    return connected;
  }

  /**
   * Forwards this method call to the remote player.
   * 
   * @param gameNumber number of the game started
   * @param startersId id of the player starting the game
   * @param stackingsTop card flipped over to the stacking pile to start the game
   */
  public void noteGameStart(int gameNumber, int startersId, Card stackingsTop)
  {
    // Notifications return nothing, so a failure is swallowed after logging. The game goes on, and
    // only isConnected reveals the lost player.
    if (connected)
    {
      try
      {
        // No call is retried. If this one fails, the notice is lost and all later notices are only
        // logged.
        remotePlayer.noteGameStart(gameNumber, startersId, stackingsTop);
      }
      catch (SimonRemoteException sRE)
      {
        LOGGER.error(".noteGameStart(" + gameNumber + ", " + startersId + ") caught exception", sRE);
        connected = false;
      }
    }
    else
      LOGGER.warn(".noteGameStart(" + gameNumber + ", " + startersId + ") not connected");
  }

  /**
   * Forwards this method call to the remote player.
   * 
   * @param gameNumber number of the game finished
   * @param winnersId id of the winning player
   * @param currentRanking list of player ids in ranking order
   */
  public void noteGameFinishedWithWinner(int gameNumber, int winnersId, ArrayList<Integer> currentRanking)
  {
    if (connected)
    {
      try
      {
        // The ranking list is handed on as it is. The error log prints it through its toString, so
        // a null list is printed as "null".
        remotePlayer.noteGameFinishedWithWinner(gameNumber, winnersId, currentRanking);
      }
      catch (SimonRemoteException sRE)
      {
        LOGGER.error(
          ".noteGameFinishedWithWinner(" + gameNumber + ", " + winnersId + ", " + currentRanking + ") caught exception", 
          sRE
        );
        connected = false;
      }
    }
    else
      LOGGER.warn(".noteGameFinishedWithWinner(" + gameNumber + ", " + winnersId + ") not connected");
  }

  /**
   * Forwards this method call to the remote player.
   * 
   * @param gameNumber number of the game finished
   * @param playersId id of the player timing out
   */
  public void noteGameFinishedWithPlayerTimingOut(int gameNumber, int playersId)
  {
    if (connected)
    {
      try
      {
        remotePlayer.noteGameFinishedWithPlayerTimingOut(gameNumber, playersId);
      }
      catch (SimonRemoteException sRE)
      {
        LOGGER.error(
          ".noteGameFinishedWithPlayerTimingOut(" + gameNumber + ", " + playersId + ") caught exception", 
          sRE
        );
        connected = false;
      }
    }
    else
      LOGGER.warn(".noteGameFinishedWithPlayerTimingOut(" + gameNumber + ", " + playersId + ") not connected");
  }

  /**
   * Forwards this method call to the remote player.
   * 
   * @param gameNumber number of the game finished
   */
  public void noteGameFinishedWithTalonExhausted(int gameNumber)
  {
    if (connected)
    {
      try
      {
        remotePlayer.noteGameFinishedWithTalonExhausted(gameNumber);
      }
      catch (SimonRemoteException sRE)
      {
        LOGGER.error(".noteGameFinishedWithTalonExhausted(" + gameNumber + ") caught exception", sRE);
        connected = false;
      }
    }
    else
      LOGGER.warn(".noteGameFinishedWithTalonExhausted(" + gameNumber + ") not connected");
  }

  /**
   * Forwards this method call to the remote player.
   * 
   * @param idRanking list of player ids in ranking order
   */
  public void noteMatchFinishedWithWinner(ArrayList<Integer> idRanking)
  {
    if (connected)
    {
      try
      {
        remotePlayer.noteMatchFinishedWithWinner(idRanking);
      }
      catch (SimonRemoteException sRE)
      {
        LOGGER.error(".noteMatchFinishedWithWinner(" + idRanking + ") caught exception", sRE);
        connected = false;
      }
    }
    else
      LOGGER.warn(".noteMatchFinishedWithWinner(" + idRanking + ") not connected");
  }

  /**
   * Forwards this method call to the remote player.
   *
   * @param gamesStarted number of games started in the match
   * @param timingOutPlayerId id of the player timing out
   */
  public void noteMatchFinishedWithPlayerTimingOut(int gamesStarted, int timingOutPlayerId)
  {
    if (connected)
    {
      try
      {
        remotePlayer.noteMatchFinishedWithPlayerTimingOut(gamesStarted, timingOutPlayerId);
      }
      catch (SimonRemoteException sRE)
      {
        LOGGER.error(
          ".noteMatchFinishedWithPlayerTimingOut(" + gamesStarted + ", " + timingOutPlayerId + ") caught exception", 
          sRE
        );
        connected = false;
      }
    }
    else
      LOGGER.warn(
        ".noteMatchFinishedWithPlayerTimingOut(" + gamesStarted + ", " + timingOutPlayerId + ") not connected"
      );
  }

  /**
   * Forwards this method call to the remote player.
   *
   * @param gamesStarted number of games started in the match
   * @param gamesDecided number of games decided in the match
   */
  public void noteMatchFinishedWithTooManyUndecidedGames(int gamesStarted, int gamesDecided)
  {
    if (connected)
    {
      try
      {
        remotePlayer.noteMatchFinishedWithTooManyUndecidedGames(gamesStarted, gamesDecided);
      }
      catch (SimonRemoteException sRE)
      {
        LOGGER.error(
          ".noteMatchFinishedWithTooManyUndecidedGames(" + gamesStarted + ", " + gamesDecided + ") caught exception", 
          sRE
        );
        connected = false;
      }
    }
    else
      LOGGER.warn(
        ".noteMatchFinishedWithTooManyUndecidedGames(" + gamesStarted + ", " + gamesDecided + ") not connected"
      );

  }

  /**
   * Forwards this method call to the remote player.
   *
   * @param gamesStarted number of games started in the match
   * @param movingPlayerId id of the player that was moving
   */
  public void noteMatchFinishedWithUnexpectedDisconnect(int gamesStarted, int movingPlayerId)
  {
    if (connected)
    {
      try
      {
        remotePlayer.noteMatchFinishedWithUnexpectedDisconnect(gamesStarted, movingPlayerId);
      }
      catch (SimonRemoteException sRE)
      {
        LOGGER.error(
          ".noteMatchFinishedWithUnexpectedDisconnect(" + gamesStarted + ", " + movingPlayerId + ") caught exception", 
          sRE
        );
        connected = false;
      }
    }
    else
      LOGGER.warn(
        ".noteMatchFinishedWithUnexpectedDisconnect(" + gamesStarted + ", " + movingPlayerId + ") not connected"
      );
  }

  /**
   * Forwards this method call to the remote player.
   *
   * @param gamesStarted number of games started in the match
   * @param movingPlayerId id of the player that was moving
   */
  public void noteMatchFinishedWithUnexpectedInterrupt(int gamesStarted, int movingPlayerId)
  {
    if (connected)
    {
      try
      {
        remotePlayer.noteMatchFinishedWithUnexpectedInterrupt(gamesStarted, movingPlayerId);
      }
      catch (SimonRemoteException sRE)
      {
        LOGGER.error(
          ".noteMatchFinishedWithUnexpectedInterrupt(" + gamesStarted + ", " + movingPlayerId + ") caught exception", 
          sRE
        );
        connected = false;
      }
    }
    else
      LOGGER.warn(
        ".noteMatchFinishedWithUnexpectedInterrupt(" + gamesStarted + ", " + movingPlayerId + ") not connected"
      );
  }

  /**
   * Forwards this method call to the remote player.
   * 
   * @param stackingsTop card on top of the stack
   */
  public void noteFlippedStacking(Card stackingsTop)
  {
    if (connected)
    {
      try
      {
        // A null card is forwarded unchanged. String concatenation in the log messages prints it
        // as "null" instead of throwing.
        remotePlayer.noteFlippedStacking(stackingsTop);
      }
      catch (SimonRemoteException sRE)
      {
        LOGGER.error(".noteFlippedStacking(" + stackingsTop + ") caught exception", sRE);
        connected = false;
      }
    }
    else
      LOGGER.warn(".noteFlippedStacking(" + stackingsTop + ") not connected");
  }

  /**
   * Forwards this method call to the remote player.
   *
   * @param intermittingPlayersId id of the intermitting player
   */
  public void noteAcceptedIntermit(int intermittingPlayersId)
  {
    if (connected)
    {
      try
      {
        remotePlayer.noteAcceptedIntermit(intermittingPlayersId);
      }
      catch (SimonRemoteException sRE)
      {
        LOGGER.error(".noteAcceptedIntermit(" + intermittingPlayersId + ") caught exception", sRE);
        connected = false;
      }
    }
    else
      LOGGER.warn(".noteAcceptedIntermit(" + intermittingPlayersId + ") not connected");
  }

  /**
   * Forwards this method call to the remote player.
   * 
   * @param card card just put
   * @param puttingPlayersId id of the player putting the card
   */
  public void noteAcceptedCard(Card card, int puttingPlayersId)
  {
    if (connected)
    {
      try
      {
        remotePlayer.noteAcceptedCard(card, puttingPlayersId);
      }
      catch (SimonRemoteException sRE)
      {
        LOGGER.error(".noteAcceptedCard(" + card + ", " + puttingPlayersId + ") caught exception", sRE);
        connected = false;
      }
    }
    else
      LOGGER.warn(".noteAcceptedCard(" + card + ", " + puttingPlayersId + ") not connected");
  }

  /**
   * Forwards this method call to the remote player.
   * 
   * @param announcement announcement just made
   * @param announcingPlayersId id of the announcing player
   */
  public void noteAcceptedAnnouncement(Card.Announcement announcement, int announcingPlayersId)
  {
    if (connected)
    {
      try
      {
        remotePlayer.noteAcceptedAnnouncement(announcement, announcingPlayersId);
      }
      catch (SimonRemoteException sRE)
      {
        LOGGER.error(
          ".noteAcceptedAnnouncement(" + announcement + ", " + announcingPlayersId + ") caught exception", 
          sRE
        );
        connected = false;
      }
    }
    else
      LOGGER.warn(".noteAcceptedAnnouncement(" + announcement + ", " + announcingPlayersId + ") not connected");
  }

  /**
   * Forwards this method call to the remote player.
   *
   * @param requirement suit required from the next player
   * @param requiringPlayersId id of the requiring player
   */
  public void noteAcceptedRequirement(FrenchCard.Suit requirement, int requiringPlayersId)
  {
    if (connected)
    {
      try
      {
        remotePlayer.noteAcceptedRequirement(requirement, requiringPlayersId);
      }
      catch (SimonRemoteException sRE)
      {
        LOGGER.error(
          ".noteAcceptedRequirement(" + requirement + ", " + requiringPlayersId + ") caught exception", 
          sRE
        );
        connected = false;
      }
    }
    else
      LOGGER.warn(".noteAcceptedRequirement(" + requirement + ", " + requiringPlayersId + ") not connected");
  }

  /**
   * Forwards this method call to the remote player.
   * 
   * @param handCardsCount number of cards received
   * @param playersId id of the player receiving the cards
   */
  public void notePlayerReceivedHandCards(int handCardsCount, int playersId)
  {
    if (connected)
    {
      try
      {
        remotePlayer.notePlayerReceivedHandCards(handCardsCount, playersId);
      }
      catch (SimonRemoteException sRE)
      {
        LOGGER.error(".notePlayerReceivedHandCards(" + handCardsCount + ", " + playersId + ") caught exception", sRE);
        connected = false;
      }
    }
    else
      LOGGER.warn(".notePlayerReceivedHandCards(" + handCardsCount + ", " + playersId + ") not connected");
  }
}
