package dalrenex.model.maumau;

import dalrenex.model.FrenchCard;
import dalrenex.view.maumau.ObservablePlayer;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * <code>Player</code> at a Mau Mau table, identified by its id.
 */
public class Player implements Comparable<Player>, ObservablePlayer {
	final static org.apache.log4j.Logger LOGGER = Logger.getLogger(Player.class);

	Integer id;
	String name;
	Table table;
	int gamesWon = 0;
	int minusPoints = 0;

	/**
	 * Iteration works on a snapshot, so dropHandCards can loop while other threads add or remove
	 * cards without ConcurrentModificationException.
	 */
	CopyOnWriteArrayList<Card> handCards = new  CopyOnWriteArrayList<Card>();
	
	Player(int id, Table table) {
		this.id = new Integer(id);
		this.table = table;
		// The default name combines the class name, the JVM's user.name property and the id.
		this.name = Player.class.getSimpleName() + ' ' + System.getProperty("user.name") + " #" + id;
	}
	/**
	 * Players are equal by id alone; name and cards are ignored.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object instanceof Player) {
			return id.equals(((Player) object).getId());
		}
		return false;
	}
	@Override
	public int hashCode() {
		return id.hashCode();
	}
	@Override
	public int compareTo(Player player) {
		return id.compareTo(player.getId());
	}
	/**
	 * Gets the id
	 * @return id
	 */
	public Integer getId() {
		return id;
	}
	/**
	 * Adds the card to the handCards without any validation.
	 * @param	card	card to be taken
	 * @see	#handCards
	 */
	public boolean takeCard(Card card) {
		return handCards.add(card);
	}
	/**
	 * @return number of handCards
	 */
	public int getNumberOfHandCards() {
		return handCards.size();
	}
	/**
	 * Sets the name
	 * @param	newName	new name of player
	 */
	public boolean setName(String newName) {
		// Rejects null, blank, and a name differing from the current one only in case or
		// surrounding spaces; the stored name is trimmed.
		if (newName == null) return false;
		newName = newName.trim();
		if (newName.length() == 0) return false;
		if (name.equalsIgnoreCase(newName)) return false;
		name = newName;
		return true;
	}
	/**
	 * Gets the name
	 * @return name
	 */
	public String getName() {
		return name;
	}
	/**
	 * Gets the x'th handCard
	 * @param	x	x'th handCard to be returned
	 * @return handCard
	 */
	public Card getHandCard(int x) {
		return handCards.get(x);
	}
	/**
	 * Gets a copy of the handCards
	 * @return handCards
	 */
	public ArrayList<Card> getHandCards() {
		return new ArrayList<Card>(handCards);
	}
	/**
	 * Removes the handCard
	 * @param	handCard	handCard to be removed
	 * @return whether list modified
	 */
	public boolean removeHandCard(Card handCard) {
		// Removes the first card equal by rank and suit, not necessarily the same object.
		return handCards.remove(handCard);
	}
	public void putAnnouncement(Card.Announcement announcement) throws MauMauException {
		table.acceptAnnouncement(this, announcement);
	}
	/**
	 * @param card  will be checked whether contained in the handCards - null is passed on to the table unchecked
	 * @throws MauMauException 
	 */
	public void putCard(Card card) throws MauMauException {
		if (card != null && ! handCards.contains(card))
			throw new MauMauException(getName() + " does not hold " + card);
		table.acceptCard(this, card);
	}	
	public void putRequirement(FrenchCard.Suit requiredSuit) throws MauMauException {
		table.acceptSuitRequired(this, requiredSuit);
	}
	/**
	 * Drops all handCards.
	 * @param becauseHasta when true, the values of the dropped cards are added to the minus points
	 */
	public void dropHandCards(boolean becauseHasta) {
		LOGGER.info(name + " drops " + handCards.size() + " cards: " + handCards);
		// Card values are added only on Hasta; with an empty hand the total stays 0 and nothing
		// extra is logged.
		if (becauseHasta) {
			int moreMinus = 0;
			for (Card c : handCards)
				moreMinus += c.getValue();
			minusPoints += moreMinus;
			if (moreMinus > 0) LOGGER.info(name + "'s minus increased by " + moreMinus + " to " + minusPoints);
		}
		handCards.clear();
	}
	/**
	 * @return no more handCards
	 */
	public boolean gotNoMoreHandCards() {
		return handCards.isEmpty();
	}
	public int getMinusPoints() {
		return minusPoints;
	}
	public void incGamesWon() {
		gamesWon++;
	}
	public int getGamesWon() {
		return gamesWon;
	}
	public String toString() {
		return name + " (id #" + id + ')';
	}
}
