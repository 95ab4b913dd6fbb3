/*
 * Models a card of a 32-card Mau Mau deck. getValue maps each rank from Seven to Ace to its points
 * and rejects Two to Six. isSpecial flags Seven, Eight and Jack. getDecks builds sets of new
 * cards, 32 per deck.
 */
package dalrenex.model.maumau;

import dalrenex.model.FrenchCard;

import java.util.Date;
import java.util.HashSet;

public class Card extends FrenchCard {
	/**
	 * Player.putAnnouncement passes these values on to its table.
	 */
	public static enum Announcement {
		Mau,
		MauMau
	}
	final static long serialVersionUID = Date.UTC(2012, 11, 21, 0, 0, 0);

	/**
	 * Equals the 8 ranks times 4 suits that getDecks adds per deck.
	 */
	public static int DECK_CARDS_COUNT = 32;

	/**
	 * Caches the points computed by getValue; null until the first call.
	 */
	Integer value = null;
	Card(Rank rank, Suit suit) {
		this.rank = rank;
		this.suit = suit;
	}

	/**
	 * Computes the points once per card and then returns the cached Integer; a King, for example,
	 * yields 4. Ranks Two to Six have no points here, so they are logged and raise
	 * IllegalStateException, and value stays null.
	 */
	public Integer getValue() {
		if (value == null)
			switch (rank) {
			case Ace : value = new Integer(11); break;
			case Ten : value = new Integer(10); break;
			case Nine : value = new Integer( 9); break;
			case Eight : value = new Integer( 8); break;
			case Seven : value = new Integer( 7); break;
			case King : value = new Integer( 4); break;
			case Queen : value = new Integer( 3); break;
			case Jack : value = new Integer( 2); break;
			default:
				IllegalStateException e = new IllegalStateException(this + " has illegal rank " + rank);
				LOGGER.error(e);
				throw e;
			}
		return value;
	}
	
	/**
	 * Only these three ranks are flagged; the other five ranks of the deck are not.
	 */
	public boolean isSpecial() {
		return
			rank.equals(Rank.Seven) ||
			rank.equals(Rank.Eight) ||
			rank.equals(Rank.Jack);
	}

	public static HashSet<Card> getDeck() {
		return getDecks(1);
	}
	public static HashSet<Card> getDecks(int deckCount) {
		// A negative count falls back to one deck; zero passes through and yields an empty set.
		if  (deckCount < 0) {
			LOGGER.warn(".getDecks(" + deckCount + ") - using 1 instead of " + deckCount);
			deckCount = 1;
		}
		// The capacity of 8 per deck is only a starting size; the set grows as 32 cards per deck
		// are added.
		final HashSet<Card> cards = new HashSet<Card>(deckCount * 8);
		// Each pass creates 32 new Card objects, one for each rank from Seven to Ace in each suit,
		// so two decks make 64 adds.
		for(int i = 0; i < deckCount; i++) {
			cards.add(new Card(Rank.Jack, Suit.Spades));
			cards.add(new Card(Rank.Queen, Suit.Spades));
			cards.add(new Card(Rank.King, Suit.Spades));
			cards.add(new Card(Rank.Seven, Suit.Spades));
			cards.add(new Card(Rank.Eight, Suit.Spades));
			cards.add(new Card(Rank.Nine, Suit.Spades));
			cards.add(new Card(Rank.Ten, Suit.Spades));
			cards.add(new Card(Rank.Ace, Suit.Spades));
			
			cards.add(new Card(Rank.Jack, Suit.Hearts));
			cards.add(new Card(Rank.Queen, Suit.Hearts));
			cards.add(new Card(Rank.King, Suit.Hearts));
			cards.add(new Card(Rank.Seven, Suit.Hearts));
			cards.add(new Card(Rank.Eight, Suit.Hearts));
			cards.add(new Card(Rank.Nine, Suit.Hearts));
			cards.add(new Card(Rank.Ten, Suit.Hearts));
			cards.add(new Card(Rank.Ace, Suit.Hearts));
			
			cards.add(new Card(Rank.Jack, Suit.Diamonds));
			cards.add(new Card(Rank.Queen, Suit.Diamonds));
			cards.add(new Card(Rank.King, Suit.Diamonds));
			cards.add(new Card(Rank.Seven, Suit.Diamonds));
			cards.add(new Card(Rank.Eight, Suit.Diamonds));
			cards.add(new Card(Rank.Nine, Suit.Diamonds));
			cards.add(new Card(Rank.Ten, Suit.Diamonds));
			cards.add(new Card(Rank.Ace, Suit.Diamonds));
			
			cards.add(new Card(Rank.Jack, Suit.Clubs));
			cards.add(new Card(Rank.Queen, Suit.Clubs));
			cards.add(new Card(Rank.King, Suit.Clubs));
			cards.add(new Card(Rank.Seven, Suit.Clubs));
			cards.add(new Card(Rank.Eight, Suit.Clubs));
			cards.add(new Card(Rank.Nine, Suit.Clubs));
			cards.add(new Card(Rank.Ten, Suit.Clubs));
			cards.add(new Card(Rank.Ace, Suit.Clubs));
		}
		return cards;
	}

	
}
