package dalrenex.view.maumau;

import dalrenex.model.FrenchCard;
import dalrenex.model.maumau.Card;

/**
 * Defines notification methods for table observers (views).
 */
public interface TableObserver
{
    /**
     * Called when the stacking pile was flipped.
     *
     * @param newStackingsTop card now on top of the stacking pile
     */
    public void noteFlippedStacking(Card newStackingsTop);

    /**
     * Called when a player intermitted.
     *
     * @param intermittingPlayersId id of the intermitting player
     */
    public void noteAcceptedIntermit(int intermittingPlayersId);

    /**
     * Called when a player put a card.
     *
     * @param card card just put
     * @param puttingPlayersId id of the player putting the card
     */
    public void noteAcceptedCard(Card card, int puttingPlayersId);

    /**
     * Called when a player made an announcement.
     * 
     * @param announcement announcement just made
     * @param announcingPlayersId id of the announcing player
     */
    public void noteAcceptedAnnouncement(Card.Announcement announcement, int announcingPlayersId);

    /**
     * Called when a player required a suit.
     *
     * @param requirement suit required from the next player
     * @param requiringPlayersId id of the requiring player
     */
    public void noteAcceptedRequirement(FrenchCard.Suit requirement, int requiringPlayersId);

    /**
     * Called when a player received hand cards.
     *
     * @param handCardsCount number of cards received
     * @param playersId id of the player receiving the cards
     */
    public void notePlayerReceivedHandCards(int handCardsCount, int playersId);
}
