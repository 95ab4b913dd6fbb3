/*
 * Automated console player that tries its hand cards in random order without repeating a card
 * within one move, never requires a suit, and announces only Mau or MauMau depending on its hand
 * size. A new move number resets the record of tried cards; once every card of the move has been
 * tried, it intermits by returning null.
 */
package dalrenex.remote.maumau;

import dalrenex.model.FrenchCard;
import dalrenex.model.maumau.Card;

import de.root1.simon.annotation.SimonRemote;

import java.util.Random;

@SimonRemote(value = {PlayerBoundaryInterface.class})
public class PlayerClientConsolePuttingAtRandom extends PlayerClientConsole {

    Random  random = new Random();
    // Move whose tried cards are recorded in chosen; -1 forces a reset on the first request.
    int     lastMove = -1;
    boolean[] chosen;


    @Override
    public Card getCardToPut(int moveNumber) {

        if (lastMove != moveNumber) {

            reportRequestPutCard(moveNumber);

            // One flag per hand card, sized at the start of a move and kept across the server's
            // repeated requests for that move.
            chosen = new boolean[getNumberOfHandCards()];

            for (int i = 0; i < chosen.length; i++) {
                chosen[i] = false;
            }
            lastMove = moveNumber;
        }

        // An empty hand, or a hand whose cards have all been tried, ends the move with null, which
        // means intermitting.
        if (allTested()) {

            CONSOLE.println("intermitting");
            return null;
        }
        Card cardToPut = null;
        // Draws until it hits an untried index; the loop ends because allTested has just found at
        // least one unset flag.
        do {
            int i = random.nextInt(this.getNumberOfHandCards());

            if (! chosen[i]) {

                cardToPut = this.getHandCard(i);

                chosen[i] = true;
            }

        } while (cardToPut == null);

        CONSOLE.println("trying " + cardToPut);
        return cardToPut;
    }

    private boolean
        allTested() {

        if ((chosen == null) ||
           (chosen.length == 0)) {
            return true;
        }
        for (int i = 0; i < chosen.length; i++) {

            if (! chosen[i]) return false;
        }
        return true;
    }


    @Override
    public FrenchCard.Suit
        getSuitRequired(int moveNumber)
    {
        reportRequestSuitRequired(moveNumber);
        return null;
    }

    @Override
    public Card.Announcement
        getAnnouncement(int moveNumber)
    {
        if (this.getNumberOfHandCards() == 1) {

            reportRequestGetAnnouncement(moveNumber);
            return Card.Announcement.Mau;
        }
        else if (this.getNumberOfHandCards() == 0) {

            reportRequestGetAnnouncement(moveNumber);
            return Card.Announcement.MauMau;
        }
        // Any hand size other than 0 or 1 is rejected as an invalid request for an announcement.
        throw new IllegalStateException(".getAnnouncement(" + moveNumber + ')');
    }
}
