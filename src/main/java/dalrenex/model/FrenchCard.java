package dalrenex.model;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * This is the base class for French cards - to support card related methods and the declaration 
 * of an order by card ranks and subsequent card suits.
 */
public abstract class FrenchCard implements Comparable<FrenchCard>, Serializable {
	protected final static Logger LOGGER = Logger.getLogger(FrenchCard.class);
	final static long serialVersionUID = Date.UTC(2012, 11, 24, 0, 0, 0);
	
	/** cached string representation as returned by {@link #toString()} */
	String string = null;
	
	public static enum Suit {
		Spades,
		Hearts,
		Diamonds,
		Clubs
	}
	protected Suit suit;
	public Suit getSuit() {
		return suit;
	}
	/**
	 * Compares suits only; a null card throws NullPointerException.
	 */
	public boolean equalsSuit(FrenchCard card) {
		return suit.equals(card.suit);
	}
	public static enum Rank {
		Ace,
		Two,
		Three,
		Four,
		Five,
		Six,
		Seven,
		Eight,
		Nine,
		Ten,
		Jack,
		Queen,
		King
	}
	protected Rank rank;
	public Rank getRank() {
		return rank;
	}
	public boolean equalsRank(FrenchCard card) {
		return rank.equals(card.rank);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		else if (other instanceof FrenchCard) {
			FrenchCard fC = (FrenchCard) other;
			// Any two FrenchCards with the same rank and suit are equal, whatever their subclass.
			return equalsSuit(fC) && equalsRank(fC);
		}
		return false;
	}

	public abstract Integer getValue();
	
	/**
	 * Orders by rank first (in declaration order of {@link Rank}), then by suit
	 * (in declaration order of {@link Suit}).
	 * A rank difference yields +/-2, a suit difference +/-1.
	 */
	@Override
	public int compareTo(FrenchCard card) {
		// Ace is the first Rank constant, so it sorts lowest: Ace of Clubs against Two of Spades
		// gives -2 even though the suit alone would give +1.
		if (card.rank.ordinal() < rank.ordinal())
			return  2;
		if (card.rank.ordinal() > rank.ordinal())
			return -2;
		if (card.suit.ordinal() < suit.ordinal())
			return 1;
		if (card.suit.ordinal() > suit.ordinal())
			return -1;
		return 0;
	}
	
	@Override
	public String toString() {
		// The cache assumes rank and suit no longer change once the string has been built.
		if (string == null) {
			StringBuilder builder = new StringBuilder(128);
			builder.append(rank);
			builder.append(" of ");
			builder.append(suit);
			string = builder.toString();
		}
		return string;
	}
}
