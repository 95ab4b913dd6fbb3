package dalrenex.view.maumau;

import dalrenex.model.maumau.Card;

import java.util.ArrayList;

/**
 * Getters for rendering the state of a player.
 */
public interface ObservablePlayer
{
    /**
     * Returns the player's minus points.
     *
     * @return number of the given player's minus points.
     */
    public int getMinusPoints();

    /**
     * Returns the number of games the player won.
     *
     * @return number of the given player's won games
     */
    public int getGamesWon();

    /**
     * Returns the number of hand cards this player holds.
     *
     * @return size of the hand belonging to the given player
     */
    public int getNumberOfHandCards();

    /**
     * Returns the hand card at the given index.
     *
     * @param index index of the hand card
     *
     * @return hand card at the given index
     */
    public Card getHandCard(int index);

    /**
     * Returns the hand cards of this player.
     *
     * @return hand cards of this player
     */
    public ArrayList<Card> getHandCards();

    /**
     * Returns the player's name.
     *
     * @return name of the player
     */
    public String getName();

    /**
     * Sets the player's name.
     *
     * @param name new name of the player
     *
     * @return whether the name was set
     */
    public boolean setName(String name);
}
