package dalrenex.view.maumau;

import dalrenex.model.FrenchCard;
import dalrenex.model.maumau.Card;

/**
 * Getters for rendering the state of a table, plus registration of table observers.
 */
public interface ObservableTable
{
    /**
     * Returns whether putting a jack on a jack is denied.
     *
     * @return whether jack on jack is denied
     */
    public boolean deniesJackOnJack();

    /**
     * Adds an observer to the list of observers if it is not already in the list.
     *
     * @param tableObserver table observer to add to list
     *
     * @return if the observer was added
     */
    public boolean registerTableObserver(TableObserver tableObserver);

    /**
     * Removes an observer from the list of observers if it is already in the list.
     *
     * @param tableObserver table observer to remove from list
     *
     * @return if the observer was removed
     */
    public boolean unregisterTableObserver(TableObserver tableObserver);

    /**
     * Returns the number of cards the game is played with.
     *
     * @return size of card set used
     */
    int getNumberOfCards();

    /**
     * Returns the number of players at the table.
     *
     * @return number of players
     */
    int getNumberOfPlayers();

    /**
     * Returns the card on top of the stacking pile.
     *
     * @return card on top of stacking
     */
    public Card getStackingsTop();

    /**
     * Returns whether an intermit is in effect.
     *
     * @return whether the table got intermitted
     */
    public boolean gotIntermitted();

    /**
     * Returns the number of cards on the stacking pile.
     *
     * @return size of stacking pile
     */
    public int getNumberOfCardsOnStacking();

    /**
     * Returns the number of cards on the talon.
     *
     * @return size of talon pile
     */
    public int getNumberOfCardsOnTalon();

    /**
     * Returns the number of penalty cards.
     *
     * @return number of penalty cards
     */
    public int getNumberOfPenaltyCards();

    /**
     * Returns the suit currently required.
     *
     * @return suit required constraining the next card
     */
    public FrenchCard.Suit getSuitRequired();

    /**
     * Returns whether a suit is currently required.
     *
     * @return whether the next move requires a suit
     */
    public boolean gotSuitRequired();
}
