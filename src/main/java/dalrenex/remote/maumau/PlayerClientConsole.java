/*
 * Turns the abstract player into an interactive text-mode player. Each decision request prints a
 * numbered menu to the shared console and reads the choice as an integer, and each game or match
 * notification is printed as one or more lines. Names for player ids are looked up through the
 * game proxy at print time. The suit and announcement menus are built once and cached in static
 * fields, so all instances in one JVM share them. A repeated card request for the same move number
 * is taken as a rejection of the previous card and is reported before the menu is shown again.
 */
package dalrenex.remote.maumau;

import dalrenex.Console;
import dalrenex.model.FrenchCard;
import dalrenex.model.maumau.Card;

import de.root1.simon.annotation.SimonRemote;

import java.util.ArrayList;

@SimonRemote(value = {PlayerBoundaryInterface.class})
public class PlayerClientConsole extends PlayerClient {

    // One console shared by every instance, used for all prompts and all input.
    protected static Console CONSOLE = Console.getConsole();

    // Printed with println to end the current line or to leave a blank one.
    static final String EMPTY          = "";
    // Tab placed between the columns of the menus and of the ranking table.
    static final String SEPERATOR      = "\t";
    // Cached once so that menu numbers and the switch cases below refer to the same order of
    // constants.
    static final FrenchCard.Suit[] SUIT_VALUES =FrenchCard.Suit.values();
    static final Card.Announcement[] ANNOUNCEMENT_VALUES =Card.Announcement.values();

    int gamesStarted = 0;

    // Built lazily by the first getSuitRequired call and reused by every instance afterwards.
    static String SUIT_TEXT;
    // Built lazily by the first getAnnouncement call and shared like SUIT_TEXT.
    static String ANNOUNCEMENT_TEXT;

    // Move number of the last card request; -1 means no request yet, so the first request is never
    // reported as a rejection.
    int lastMoveNumber = -1;

    public
        PlayerClientConsole() {
        super();
    }

    public
        PlayerClientConsole(String name) {
        super(name);
    }

    protected void
        reportRequestPutCard(int moveNumber)
    {
        CONSOLE.println(getName()
                        + " make your move "
                        + moveNumber
                        + " and choose one of the following cards to put");
    }

    @Override
    public boolean
        connect(String  remoteGameName,
                String  remoteHostName,
                int     remotePortNumber)
    {
        // The proxy's table settings are queried and printed only after the base class reports a
        // live connection; on failure nothing is printed and false is returned.
        if (super.connect(remoteGameName, remoteHostName, remotePortNumber)) { // connected, report the table's settings

            CONSOLE.println("Server-Date (version) : " + this.gameProxy.getServerId());
            CONSOLE.println("Name of table         : " + this.gameProxy.getTableName());
            // Negated so the line states whether a jack may be put on a jack.
            CONSOLE.println("Jack on Jack OK       : " + ! this.gameProxy.deniesJackOnJack());
            CONSOLE.println("Number of cards       : " + this.gameProxy.getNumberOfCards());
            CONSOLE.println("Players expected      : " + this.gameProxy.getNumberOfPlayers());
            if (this.gameProxy.nextGameStartsWithPreviousWinner()) {
                CONSOLE.println("Next game opens with  : previous winner");
            }
            else {
                CONSOLE.println("Next game opens with  : winner's neighbour");
            }

            // Connecting does not wait for the table to fill; it only reports how many logins are
            // still vacant.
            CONSOLE.println("waiting for "
                    + this.gameProxy.getNumberOfVacantLogins()
                    + " more player(s) subscribing to "
                    + remoteGameName
                    + " ...");
            return true;
        }
        return false;
    }


    //------------------------------------------------------------------------

    @Override
    public Card
        getCardToPut(int moveNumber) {

        // The server asks again with the same move number after refusing a card, so a match means
        // the previous choice was rejected, and the stacking's top card is shown to help with the
        // next pick. Otherwise the new move number is remembered.
        if (moveNumber == this.lastMoveNumber) {

            CONSOLE.println("your card has been rejected, try another to put on "+ this.gameProxy.getStackingsTop());
        }
        else {
            this.lastMoveNumber = moveNumber;
        }

        reportRequestPutCard(moveNumber);

        // Hand cards are listed from 0, and after the loop index equals the hand size, which is
        // offered as the intermit entry: with 4 cards, entries 0 to 3 are cards and 4 means
        // intermit.
        int index = 0;
        for (Card c : getHandCards()) {

            CONSOLE.print(index);
            CONSOLE.print(SEPERATOR);
            CONSOLE.println(c.toString());
            index++;
        }
        CONSOLE.print(index);
        CONSOLE.print(SEPERATOR);
        CONSOLE.println("none (intermit)");

        CONSOLE.print(System.getProperty("line.separator"));
        CONSOLE.print("enter number of card to put [0 .. " + index + "] ");
        // index is reused to hold the number typed by the player.
        index = CONSOLE.readInt();

        Card cardToPut = null;
        // Any number outside 0 to hand size minus one, including the intermit entry, leaves
        // cardToPut null, and null is what signals intermitting. With 4 cards, the inputs 4, 9 and
        // -1 all yield null.
        if ((index < this.getNumberOfHandCards()) &&
            (index >= 0)) {

            cardToPut = this.getHandCard(index);
        }
        CONSOLE.println(EMPTY);
        return cardToPut;
    }

    //------------------------------------------------------------------------

    protected void
        reportRequestSuitRequired(int moveNumber)
    {
        CONSOLE.println(getName()
                        + " make your move "
                        + moveNumber
                        + " and choose one of the following suits to require");
    }

    @Override
    public FrenchCard.Suit
        getSuitRequired(int moveNumber)
    {
        // The menu text is built only on the first call; because SUIT_TEXT is static, later calls
        // and other instances reuse it.
        if (SUIT_TEXT == null) {

            // The capacity is only a sizing hint of 80 characters per entry.
            StringBuilder builder = new StringBuilder(SUIT_VALUES.length * 80);

            int i;
            for (i = 0; i < SUIT_VALUES.length; i++) {

                builder.append(i);
                builder.append(SEPERATOR);
                builder.append(SUIT_VALUES[i]);
                builder.append(System.getProperty("line.separator"));
            }
            // After the loop i equals the number of suits, so the "none" entry gets the next free
            // number.
            builder.append(i);
            builder.append(SEPERATOR);
            builder.append("none (do not require any suit)");
            builder.append(System.getProperty("line.separator"));
            SUIT_TEXT = builder.toString();
        }
        reportRequestSuitRequired(moveNumber);
        CONSOLE.println(SUIT_TEXT);

        // The shown range is fixed text and is not derived from SUIT_VALUES.
        CONSOLE.print("enter number of suit to require [0 .. 4] ");
        FrenchCard.Suit suit;

        // Inputs 0 to 3 pick the first four suit constants in declaration order; every other
        // number, including the "none" entry, returns null, meaning no suit is required.
        switch (CONSOLE.readInt()) {
        case 0:
            suit = SUIT_VALUES[0];
            break;
        case 1:
            suit = SUIT_VALUES[1];
            break;
        case 2:
            suit = SUIT_VALUES[2];
            break;
        case 3:
            suit = SUIT_VALUES[3];
            break;
        default:
            suit = null;
        }
        CONSOLE.println(EMPTY);
        return suit;
    }

    //------------------------------------------------------------------------

    protected void
        reportRequestGetAnnouncement(int moveNumber)
    {
        CONSOLE.println(getName()
                        + " make your move "
                        + moveNumber
                        + " and choose one of the following announcements to make");
    }

    @Override
    public Card.Announcement
        getAnnouncement(int moveNumber)
    {
        // Built once, like the suit menu, and shared through the static field.
        if (ANNOUNCEMENT_TEXT == null) {

            StringBuilder builder = new StringBuilder(ANNOUNCEMENT_VALUES.length * 80);

            int i;
            for (i = 0; i < ANNOUNCEMENT_VALUES.length; i++) {

                builder.append(i);
                builder.append(SEPERATOR);
                builder.append(ANNOUNCEMENT_VALUES[i]);
                builder.append(System.getProperty("line.separator"));
            }
            // After the loop i equals the number of announcements, so "none" is numbered right
            // after them.
            builder.append(i);
            builder.append(SEPERATOR);
            builder.append("none (do not make any announcement)");
            builder.append(System.getProperty("line.separator"));
            ANNOUNCEMENT_TEXT = builder.toString();
        }
        reportRequestGetAnnouncement(moveNumber);
        CONSOLE.println(ANNOUNCEMENT_TEXT);

        // Fixed prompt range; the switch below accepts only 0 and 1 as announcements.
        CONSOLE.print("enter number of announcement to make [0 .. 2] ");
        Card.Announcement announcement;

        // 0 and 1 map to the first two announcement constants; any other input returns null,
        // meaning no announcement is made.
        switch (CONSOLE.readInt()) {
        case 0:
            announcement = ANNOUNCEMENT_VALUES[0];
            break;
        case 1:
            announcement = ANNOUNCEMENT_VALUES[1];
            break;
        default:
            announcement = null;
        }
        CONSOLE.println(EMPTY);
        return announcement;
    }

    //------------------------------------------------------------------------
    // notifications about the progress of games and match
    //------------------------------------------------------------------------

    @Override
    public void
        noteGameStart(int gameNumber, int startersId, Card stackingsTop) {

        // Ids are resolved to names through the proxy each time a line is printed.
        CONSOLE.println(this.gameProxy.getName(startersId) +
                                    " (id "                +
                                    startersId             +
                                    ") starts game #"      +
                                    gameNumber);
        CONSOLE.println("card on stacking's top is " + stackingsTop);
        CONSOLE.println(EMPTY);
    }

    //------------------------------------------------------------------------

    protected void
        dumpRanking(ArrayList<Integer> idRanking) {

        // Header row: the columns below follow the same order, separated by tabs.
        CONSOLE.print("Rank");
        CONSOLE.print(SEPERATOR);
        CONSOLE.print("Name");
        CONSOLE.print(SEPERATOR);
        CONSOLE.print("Id");
        CONSOLE.print(SEPERATOR);
        CONSOLE.print("Games");
        CONSOLE.print(SEPERATOR);
        CONSOLE.print("Minus");
        CONSOLE.println(EMPTY);

        // Ranks count down from the number of players because the ranking lists the winner last:
        // with 3 players and ranking [4, 7, 2], ids 4, 7 and 2 print ranks 3, 2 and 1. A ranking
        // with fewer entries than players ends above rank 1.
        int rank = this.gameProxy.getNumberOfPlayers();

        for (Integer id : idRanking) {

            CONSOLE.print(rank);
            CONSOLE.print(SEPERATOR);
            CONSOLE.print(this.gameProxy.getName(id.intValue()));
            CONSOLE.print(SEPERATOR);
            CONSOLE.print(id.intValue());
            CONSOLE.print(SEPERATOR);
            // Games won and minus points are fetched per id from the proxy, so they reflect the
            // server's state when the table is printed.
            CONSOLE.print(this.gameProxy.getGamesWon(id.intValue()));
            CONSOLE.print(SEPERATOR);
            // Minus points are printed negated, so 12 points shows as -12.
            CONSOLE.print(-1 * this.gameProxy.getMinusPoints(id.intValue()));
            CONSOLE.println(EMPTY);

            rank--;
        }
    }

    //------------------------------------------------------------------------

    @Override
    public void
        noteGameFinishedWithWinner(
                int gameNumber,
                int winnersId,
                ArrayList<Integer> currentRanking) {

        // The winner line is followed by the current ranking as a table.
        CONSOLE.println(this.gameProxy.getName(winnersId) +
                                      " (id "             +
                                      winnersId           +
                                      ") wins game #"     +
                                      gameNumber          +
                                      ", current ranking:");
        dumpRanking(currentRanking);
        CONSOLE.println(EMPTY);
    }

    //------------------------------------------------------------------------

    @Override
    public void
        noteGameFinishedWithPlayerTimingOut(int gameNumber, int playersId) {

        CONSOLE.println(this.gameProxy.getName(playersId) +
                                      " (id "              +
                                      playersId            +
                                      ") timed out on game #" +
                                      gameNumber);
    }

    //------------------------------------------------------------------------

    @Override
    public void
        noteGameFinishedWithTalonExhausted(int gameNumber) {

        CONSOLE.println("talon exhausted on game #" + gameNumber);
    }

    //------------------------------------------------------------------------

    @Override
    public void
        noteMatchFinishedWithWinner(ArrayList<Integer> idRanking) {

        // An empty ranking is reported and the method returns, which also avoids get(-1) throwing
        // an IndexOutOfBoundsException below.
        if (idRanking.isEmpty()) {

            CONSOLE.println("match is done, something went wrong - no ranking available");
            return;
        }

        // the ranking lists the winner last
        Integer winner = idRanking.get(idRanking.size() - 1);
        // The last id is compared with this player's own id as known to the proxy to choose
        // between congratulation and a plain end message.
        if (winner.intValue() == this.gameProxy.getId()) {

            CONSOLE.println("congratulations, you won the entire match!");
        }
        else {
            CONSOLE.println("match is done");
        }
    }

    //------------------------------------------------------------------------

    @Override
    public void
        noteMatchFinishedWithTooManyUndecidedGames(int gamesStarted, int gamesDecided) {

        // Both counts come from the server; the text shows how many of the started games ended in
        // the usual way.
        CONSOLE.println("match is terminated, started "
                        + gamesStarted
                        + " games but just got "
                        + gamesDecided
                        + " done conventionally");
    }

    //------------------------------------------------------------------------

    @Override
    public void
        noteFlippedStacking(Card stackingsTop) {

        CONSOLE.println("table flipped stacking, on top: " + stackingsTop);
    }

    //------------------------------------------------------------------------

    @Override
    public void
        noteAcceptedIntermit(int intermittingPlayersId) {

        CONSOLE.println(this.gameProxy.getName(intermittingPlayersId) +
                                      " (id "                            +
                                      intermittingPlayersId              +
                                      ") intermitted");
    }

    //------------------------------------------------------------------------

    @Override
    public void
        noteAcceptedCard(Card card, int puttingPlayersId) {

        // The card is printed through string concatenation, so its toString text is shown and a
        // null card prints as null.
        CONSOLE.println(this.gameProxy.getName(puttingPlayersId) +
                                      " (id "                          +
                                      puttingPlayersId                 +
                                      ") put " + card);
    }

    //------------------------------------------------------------------------

    @Override
    public void
        noteAcceptedAnnouncement(
                Card.Announcement announcement,
                int               announcingPlayersId) {

        CONSOLE.println(this.gameProxy.getName(announcingPlayersId) +
                                      " (id "                             +
                                      announcingPlayersId                 +
                                      ") announced " + announcement);
    }

    //------------------------------------------------------------------------

    @Override
    public void
        noteAcceptedRequirement(
                FrenchCard.Suit requirement,
                int             requiringPlayersId) {

        CONSOLE.println(this.gameProxy.getName(requiringPlayersId) +
                                      " (id "                                 +
                                      requiringPlayersId                      +
                                      ") required suit " + requirement);
    }

    //------------------------------------------------------------------------

    @Override
    public void
        notePlayerReceivedHandCards(
                int     handCardsCount,
                int     playersId) {

        // The count is printed as the number of cards received.
        CONSOLE.println(this.gameProxy.getName(playersId) +
                                      " (id "                        +
                                      playersId                      +
                                      ") received "                  +
                                      handCardsCount + " card(s)");
    }

    //------------------------------------------------------------------------

    @Override
    public void
        noteMatchFinishedWithPlayerTimingOut(
                int gamesStarted,
                int timingOutPlayerId) {

        // gamesStarted is printed as the number of the game in which the match ended.
        CONSOLE.println("match is terminated with game #"
                        + gamesStarted
                        + ", "
                        + this.gameProxy.getName(timingOutPlayerId)
                        + " (id "
                        + timingOutPlayerId
                        + ") timed out");
    }

    //------------------------------------------------------------------------

    @Override
    public void
        noteMatchFinishedWithUnexpectedDisconnect(
                int     gamesStarted,
                int     movingPlayerId) {

        CONSOLE.println("match is terminated with game #"
                + gamesStarted
                + ", connection broke down while "
                + this.gameProxy.getName(movingPlayerId)
                + " (id "
                + movingPlayerId
                + ") was moving");
    }

    //------------------------------------------------------------------------

    @Override
    public void
        noteMatchFinishedWithUnexpectedInterrupt(
                int     gamesStarted,
                int     movingPlayerId) {

        // Prints the same text as an unexpected disconnect, so the two cases look alike on the
        // console.
        CONSOLE.println("match is terminated with game #"
                + gamesStarted
                + ", connection broke down while "
                + this.gameProxy.getName(movingPlayerId)
                + " (id "
                + movingPlayerId
                + ") was moving");
    }
}
