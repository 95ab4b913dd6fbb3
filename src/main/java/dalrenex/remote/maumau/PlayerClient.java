/*
 * Represents one Mau-Mau player on the client side as a SIMON remote object exported under
 * PlayerBoundaryInterface, so the game server can call back into it. It holds the player's name
 * and a GameServerProxy, and it routes connection status, hand cards, minus points and won games
 * through that proxy. Subclasses supply the player's decisions (card to put, suit to require,
 * announcement) and react to the game and match notifications. Until connect succeeds, the proxy
 * is the unconnected one built in the constructor.
 */
package dalrenex.remote.maumau;

import dalrenex.model.FrenchCard;
import dalrenex.model.maumau.Card;
import dalrenex.view.maumau.ObservablePlayer;

import de.root1.simon.annotation.SimonRemote;

import java.util.ArrayList;

@SimonRemote(value = {PlayerBoundaryInterface.class})
public abstract class PlayerClient implements PlayerBoundaryInterface, ObservablePlayer {

    // Kept trimmed: both constructors and setName store the trimmed value.
    String name; // of the player represented
    // Replaced by connect whenever connect is called while not connected; before that it is the
    // proxy built in the constructor.
    protected GameServerProxy gameProxy  ;

    public
        PlayerClient() {
        // Defaults the player name to the operating-system account name from the JVM's user.name
        // property.
        this(System.getProperty("user.name"));
    }

    public
        PlayerClient(String name) {
        // A null name fails here with a NullPointerException, before any proxy exists.
        this.name = name.trim();
        // The proxy gets a reference back to this player; isConnected is answered by this proxy
        // until connect replaces it.
        this.gameProxy = new GameServerProxy(this);
    }

    @Override
    public boolean
        isConnected() { return this.gameProxy.isConnected(); }

    @Override
    public boolean
        setName (String newName)
    {
        // Compares against the raw argument while the stored name is trimmed, so " ace " against a
        // stored "ace" is not equal and goes on to store "ace" again. An equal name returns false
        // and sends nothing to the server.
        if (this.name.equals(newName)) return false;

        this.name = newName.trim();
        // When connected, the server's answer decides the result; offline the change stays local
        // and is always reported as success.
        if (isConnected()) return this.gameProxy.setName(this.name);
        return true;
    }
    @Override
    public String
        getName() { return this.name; }

    public boolean
        connect(String remoteHostName)
    {
        // Uses the default game name and port.
        return connect(GameServer.DEFAULT_GAME_NAME, remoteHostName, GameServer.DEFAULT_PORT);
    }

    // Uses the default game name with the caller's port.
    public boolean
        connect(String remoteHostName, int remotePortNumber)
    {
        return connect(GameServer.DEFAULT_GAME_NAME, remoteHostName, remotePortNumber);
    }

    public boolean
        connect(String  remoteGameName,
                String  remoteHostName,
                int     remotePortNumber)
    {
        // Connecting twice keeps the existing session instead of building a second proxy and
        // login.
        if (isConnected()) return true;

        // The factory receives the current name, so the player is registered under it; the
        // unconnected proxy from the constructor is dropped.
        this.gameProxy = GameServerProxy.getGameServerProxy(
                this,
                this.getName(),
                remoteGameName,
                remoteHostName,
                remotePortNumber);
        // Success is judged by the new proxy's state, so a failed attempt leaves an unconnected
        // proxy in place and returns false.
        return isConnected();
    }

    public boolean
        disconnect() {

        // Only a live session is logged off; when not connected nothing is sent and false is
        // returned.
        if (isConnected()) return this.gameProxy.logOff();
        return false;
    }

    //------------------------------------------------------------------------
    // methods requesting the player's decisions
    //------------------------------------------------------------------------

    @Override
    public abstract Card
         getCardToPut(int moveNumber);

    // The console subclasses return null to mean that no suit is required.
    @Override
    public abstract FrenchCard.Suit
        getSuitRequired(int moveNumber);

    // The console subclasses return null to mean that no announcement is made.
    @Override
    public abstract Card.Announcement
        getAnnouncement(int moveNumber);

    //------------------------------------------------------------------------
    // notifications about the progress of games and match
    //------------------------------------------------------------------------

    @Override
    public abstract void
        noteGameStart(int gameNumber, int startersId, Card stackingsTop);

    @Override
    public abstract void
        noteGameFinishedWithWinner(
                                int gameNumber,
                                int winnersId,
                                ArrayList<Integer> currentRanking);

    @Override
    public abstract void
        noteGameFinishedWithPlayerTimingOut(int gameNumber, int playersId);

    @Override
    public abstract void
        noteGameFinishedWithTalonExhausted(int gameNumber);

    @Override
    public abstract void
        noteMatchFinishedWithWinner(ArrayList<Integer> idRanking);

    @Override
    public abstract void
        noteMatchFinishedWithPlayerTimingOut(
                int     gamesStarted,
                int     timingOutPlayerId);

    @Override
    public abstract void
        noteMatchFinishedWithTooManyUndecidedGames(
                int     gamesStarted,
                int     gamesDecided);

    @Override
    public abstract void
        noteMatchFinishedWithUnexpectedDisconnect(
                int     gamesStarted,
                int     movingPlayerId);

    @Override
    public abstract void
        noteMatchFinishedWithUnexpectedInterrupt(
                int     gamesStarted,
                int     movingPlayerId);

    @Override
    public abstract void
        noteFlippedStacking(Card stackingsTop);

    @Override
    public abstract void
        noteAcceptedIntermit(int intermittingPlayersId);

    @Override
    public abstract void
        noteAcceptedCard(Card card, int puttingPlayersId);

    @Override
    public abstract void
        noteAcceptedAnnouncement(
                Card.Announcement announcement,
                int               announcingPlayersId);

    @Override
    public abstract void
        noteAcceptedRequirement(FrenchCard.Suit requirement, int requiringPlayersId);

    @Override
    public abstract void
        notePlayerReceivedHandCards(
                int handCardsCount,
                int playersId);

    //------------------------------------------------------------------------
    // methods routed to a proxy
    //------------------------------------------------------------------------

    @Override
    public int
        getMinusPoints() { return this.gameProxy.getMinusPoints(); }

    @Override
    public int
        getGamesWon() { return this.gameProxy.getGamesWon(); }

    @Override
    public int
        getNumberOfHandCards() { return this.gameProxy.getNumberOfHandCards(); }

    // cardNumber is a zero-based position in the hand, matching the indexes 0 to hand size minus
    // one that the console subclass offers.
    @Override
    public Card
        getHandCard(int cardNumber) {

        return this.gameProxy.getHandCard(cardNumber);
    }

    @Override
    public ArrayList<Card>
        getHandCards() { return this.gameProxy.getHandCards(); }
}
