package dalrenex.model.maumau;

import dalrenex.model.FrenchCard;
import dalrenex.view.maumau.ObservableTable;
import dalrenex.view.maumau.TableObserver;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Holds the cards, talon, stacking and movers of one Mau-Mau game. A move runs setMovingPlayer,
 * then acceptCard exactly once, optionally acceptSuitRequired or acceptAnnouncement, then
 * unsetMovingPlayer; the size checks between stackMovingPlayers and stackCardsPut enforce this
 * order.
 */
public class Table implements ObservableTable {
	static final Logger LOGGER = Logger.getLogger(Table.class);
		
	static final int PLAYERS_PER_DECK = 5;
	
	// number of decks per started group of PLAYERS_PER_DECK players
	public static int DECKS_PER_ROUND = 1; 

	// minimum player-count
	public static final int PLAYERS_MIN = 2;

	// all cards participating in the game
	HashSet<Card> cards = new HashSet<Card>(DECKS_PER_ROUND * Card.DECK_CARDS_COUNT);

	// all players in this game
	TreeSet<Player> players;
	
	// number of cards an intermitting player has to draw, -1 before the game starts
	int actualPenalty = -1;

	/**
	 * Base penalty: an intermit without a pending Seven costs one card. The penalty falls back to
	 * this after every paid intermit.
	 */
	public static final int PENALTY_INTERMITTING = 1;
	/**
	 * Each Seven adds this, so Sevens accumulate: one Seven gives 2, a Seven on it gives 4.
	 */
	public static final int PENALTY_INTERMITTING_SEVEN = 2;

	// the announcement made during the current move (or null if none)
	Card.Announcement actualAnnouncement = null;

	// the suit required because a Jack was put down (or null if none)
	FrenchCard.Suit actualSuitRequired = null;

	// the cards to be dealt out and drawn by the players
	CardStack talon = new CardStack();

	// this stack holds cards that have been put down to be played, null marks an intermit
	Stack<Card> stackCardsPut = new Stack<Card>();
	
	// the players who have moved, one below each put down card or intermit
	Stack<Player> stackMovingPlayers = new Stack<Player>();
		
	// whether putting a Jack on a Jack is denied
	boolean ruleDenyJackOnJack = true;

	// the objects observing this model	
	HashSet<TableObserver> observers;

	// true until the first card is put on the initial stacking, which skips the Seven/Eight/Jack checks
	boolean onFirstMove = false;
	
	/**
	 * A count below PLAYERS_MIN is logged and raised to PLAYERS_MIN.
	 */
	public Table(int playersCount, boolean denyJackOnJack) {
		if (playersCount < PLAYERS_MIN) {
			LOGGER.warn("Table(" + playersCount + ", " + denyJackOnJack + ") - using " + PLAYERS_MIN + " instead of " + playersCount);
			playersCount = PLAYERS_MIN;
		}
		
		observers = new HashSet<TableObserver>(playersCount * 2);
		players = new TreeSet<Player>();
		for (int i = 0; i < playersCount; i++)
			players.add(new Player(i, this));

		// Every started group of PLAYERS_PER_DECK players adds DECKS_PER_ROUND decks. For example,
		// 7 players run the loop for 7 and 2, giving two rounds. playersCount is used up here.
		for (; playersCount > 0; playersCount -= PLAYERS_PER_DECK) 
			for (int i = 0; i < DECKS_PER_ROUND; i++)
				cards.addAll(Card.getDeck());
				
		ruleDenyJackOnJack = denyJackOnJack;
	}
	
	@Override
	public boolean deniesJackOnJack() { return ruleDenyJackOnJack; }
	
	public TreeSet<Player> getPlayers() { return players; } 

	// initialize the talon
	boolean initTalon() { 
		// Returns whether an earlier talon was discarded; the talon is always refilled from all
		// cards.
		boolean changed = false;
		
		if (!talon.isEmpty()) {
			changed = true;
			talon.clear();
		}
		talon.addAll(cards);
		talon.shuffle(true);
		
		LOGGER.info("init talon, " + talon.size() + " cards " + talon);
		return changed;
	}
	
	// takes the top card from the talon and puts it on the stacking
	// also resets the actual penalty
	boolean initStackingFromTalon() {
		// Resets the penalty to 1, so a Seven turned up as the first top card carries no penalty.
		boolean changed = false;
		if (!stackCardsPut.isEmpty()) {
			changed = true;
			stackCardsPut.clear();
		}
		stackCardsPut.add(talon.pop());
		actualPenalty = PENALTY_INTERMITTING;
		LOGGER.info("init stacking, stacking's top " + stackCardsPut.peek() + ", penalty " + actualPenalty);
		return changed;
	}
	
	// deals the hand cards to all players
	void dealOutHandCards() {
		// Five cards each, one per player per pass. The talon must hold five per player plus one
		// for the stacking taken afterwards.
		for (int i = 0; i < 5; i++) {
			// giving a card to all players:
			for (Iterator<Player> iP = players.iterator(); iP.hasNext();) 
				iP.next().takeCard(talon.pop());
		}
		for (Iterator<Player> iP = players.iterator(); iP.hasNext();) {
			Player p = iP.next();
			for (Iterator<TableObserver> iOl = observers.iterator(); iOl.hasNext();)
				iOl.next().notePlayerReceivedHandCards(p.getNumberOfHandCards(), p.getId());
			LOGGER.info(p.getName() + " holds " + p.getNumberOfHandCards() + " cards: " + p.getHandCards());

		}
	} // dealOutHandCards

	/**
	 * Order matters: the talon is refilled before dealing, and the first top card comes from what
	 * remains after dealing.
	 */
	public synchronized void gameInit() {
		initTalon();
		dealOutHandCards();
		initStackingFromTalon();
		onFirstMove = true;
	}

	// at the end of each round:
	public synchronized void gameCleanUp(boolean billHandCards) {
		// Clearing the movers lets the next game start balanced, with one card on the stacking and
		// no mover. Talon and stacking are cleared by the init methods instead.
		for (Player p : players) 
			p.dropHandCards(billHandCards);
		stackMovingPlayers.clear();
		actualSuitRequired = null;
	}

	@Override
	public int getNumberOfCards() { return cards.size(); }
	
	@Override
	public int getNumberOfPlayers() { return players.size(); }

	// call at the beginning of the moving
	public void setMovingPlayer(Player moving) throws IllegalStateException {
		// Before a move the stacking holds one entry more than there are movers, counting the
		// initial top card.
		if (stackMovingPlayers.size() != stackCardsPut.size() - 1) {
			IllegalStateException i = new IllegalStateException(moving.getName() + " unexpectedly scheduled on " + stackMovingPlayers.size() + " / " + stackCardsPut.size()); 
			LOGGER.error(".setMovingPlayer(" + moving.getName() + ')', i);
			throw i;
		}
		// Logs only when the player differs from the previous mover.
		if ((stackMovingPlayers.isEmpty()) || !stackMovingPlayers.peek().equals(moving)) 
			LOGGER.info("scheduled " + moving.getName() + " for moving");
		stackMovingPlayers.push(moving);
	}

	// call at the end of each move; hands out the penalty cards and drops the announcement
	public void unsetMovingPlayer(Player moving) throws TalonExhausted, IllegalStateException {
		// Same balance as in setMovingPlayer, now that acceptCard has added one entry.
		if (stackMovingPlayers.size() != stackCardsPut.size() - 1) {
			IllegalStateException i = new IllegalStateException(moving.getName() + " unexpectedly dismissed on " + stackMovingPlayers.size() + " / " + stackCardsPut.size()); 
			LOGGER.error(".unsetMovingPlayer(" + moving.getName() + ')', i);
			throw i;
		}
		if ((!stackMovingPlayers.isEmpty()) && stackMovingPlayers.peek().equals(moving)) {
			LOGGER.info(moving.getName() + " is finishing move ...");
		}
		// Rebuilds once the talon cannot keep a card beyond the penalty; for example, a penalty of
		// 4 with 4 cards left triggers it. Since the penalty is at least 1 after gameInit, every
		// move makes this check.
		if (getNumberOfCardsOnTalon() <= getNumberOfPenaltyCards()) {
			LOGGER.info("need " + getNumberOfPenaltyCards() + " penalty-cards, just got " + (getNumberOfCardsOnTalon()) + " cards on talon");
			// Fails only if talon plus stacking cards, markers excluded, cannot exceed the
			// penalty.
			if (getNumberOfCardsOnStacking() + getNumberOfCardsOnTalon() <= getNumberOfPenaltyCards()) {
				TalonExhausted t = new TalonExhausted("just got " + (getNumberOfCardsOnTalon() + getNumberOfCardsOnStacking()) + " but need to send " + getNumberOfPenaltyCards());
				LOGGER.error(".unsetMovingPlayer(" + moving.getName() + ')', t);
				throw t;
			}
			// the talon offers insufficient cards for the penalty
			// rebuild the talon from current stack, without top card, but with null, if stacking gotIntermitted()  
			LOGGER.info("stack       \t" + stackCardsPut.size() + '\t' + stackCardsPut);
			LOGGER.info("talon       \t" + talon.size() + '\t' + talon);
			LOGGER.info("intermitted \t" + gotIntermitted());
			LOGGER.info("penalty     \t" + getNumberOfPenaltyCards());
			LOGGER.info("movers      \t" + stackMovingPlayers.size() + '\t' + stackMovingPlayers);

			boolean intermitted = gotIntermitted();
			Card oldTop = getStackingsTop();
			// Stack.remove(Object) takes the first element equal to oldTop. All other cards go to
			// the talon and oldTop is pushed back, so one such card stays on the stacking.
			stackCardsPut.remove(oldTop); // keep the top card aside, move all others to the talon
			while (!stackCardsPut.isEmpty()) {
				Card shiftingCard = stackCardsPut.pop();
				// Intermit markers are not cards and are dropped.
				if (shiftingCard != null)
					talon.add(shiftingCard);
			}
			stackCardsPut.push(oldTop);
			// Restoring the marker keeps gotIntermitted() true, so the penalty below is still
			// paid.
			if (intermitted) stackCardsPut.push(null);
			talon.shuffle(true);

			// Oldest movers go first. With a marker the current mover stays; without one, no mover
			// remains.
			while (stackMovingPlayers.size() != stackCardsPut.size() - 1) // synching the queues
				stackMovingPlayers.remove(0);
			LOGGER.info("stacking flipped, talon rebuilt");			
			LOGGER.info("stack       \t" + stackCardsPut.size() + '\t' + stackCardsPut);
			LOGGER.info("talon       \t" + talon.size() + '\t' + talon);
			LOGGER.info("intermitted \t" + gotIntermitted());
			LOGGER.info("penalty     \t" + getNumberOfPenaltyCards());
			LOGGER.info("movers      \t" + stackMovingPlayers.size() + '\t' + stackMovingPlayers);
			for (Iterator<TableObserver> iOl = observers.iterator(); iOl.hasNext();) 
				iOl.next().noteFlippedStacking(getStackingsTop());
		}
		// The intermit penalty is paid before the Mau checks, so cards drawn here count toward the
		// hand size checked next.
		if (gotIntermitted()) {
			LOGGER.info(moving.getName() + " receives " + actualPenalty + " card(s) for intermitting on " + getStackingsTop());
			for (int i = 0; i < getNumberOfPenaltyCards(); i++) {
				Card penaltyCard = talon.pop();
				LOGGER.info("\t" + penaltyCard);
				moving.takeCard(penaltyCard);
			}
			for (Iterator<TableObserver> iOl = observers.iterator(); iOl.hasNext();)
				iOl.next().notePlayerReceivedHandCards(getNumberOfPenaltyCards(), moving.getId());
			// Paying ends any Seven chain.
			actualPenalty = Table.PENALTY_INTERMITTING;
		}
		// The hand was already reduced by acceptCard. One card left without Mau costs one card.
		if (moving.getNumberOfHandCards() == 1) {
			if ((actualAnnouncement == null) || !actualAnnouncement.equals(Card.Announcement.Mau)) {
				LOGGER.info(moving.getName() + " holds " + moving.getNumberOfHandCards() + " and receives " + 1 + " cards for not announcing " + Card.Announcement.Mau);
				LOGGER.info(moving.getName() + " receives " + talon.peek());
				moving.takeCard(talon.pop());
				for (Iterator<TableObserver> iOl = observers.iterator(); iOl.hasNext();)
					iOl.next().notePlayerReceivedHandCards(1, moving.getId());
			}
		}
		// An empty hand without MauMau costs two cards.
		if (moving.getNumberOfHandCards() == 0) {
			if ((actualAnnouncement == null) || !actualAnnouncement.equals(Card.Announcement.MauMau)) {
				LOGGER.info(moving.getName() + " holds " + moving.getNumberOfHandCards() + " and receives " + 2 + " cards for not announcing " + Card.Announcement.MauMau);
				for (int i = 0; i < 2; i++) {
					LOGGER.info(moving.getName() + " receives " + talon.peek());
					moving.takeCard(talon.pop());
				}
				for (Iterator<TableObserver> iOl = observers.iterator(); iOl.hasNext();)
					iOl.next().notePlayerReceivedHandCards(2, moving.getId());
			}
		}
		// An announcement lasts for one move only.
		if (actualAnnouncement != null) {
			LOGGER.info("dropping announcement " + actualAnnouncement);
			actualAnnouncement = null;
		}
		LOGGER.info(moving.getName() + " is done moving");
	}

	/** the player puts the card on his turn
	 * 
	 * @param player the moving player
	 * @param card the card put down to play, null for intermitting
	 * @throws MauMauException if the player may not move or the card does not match
	 */
	public void acceptCard(Player player, Card card) throws MauMauException {
		// A card may only be put by a scheduled mover who has not put anything yet, so the sizes
		// must be equal.
		if (stackMovingPlayers.size() != stackCardsPut.size()) 
			throw new MauMauException(player.getName() + " unexpectedly moving on " + stackMovingPlayers.size() + " / " + stackCardsPut.size());
		if (!player.equals(stackMovingPlayers.peek()))
			throw new MauMauException(player.getName() + " ought not put down any card");

		Card stackingsTop = getStackingsTop();

		// An intermit leaves onFirstMove and any required suit in place for the next player.
		if (card == null) {
			for (Iterator<TableObserver> iOl = observers.iterator(); iOl.hasNext();) // informing choir
				iOl.next().noteAcceptedIntermit(player.getId());
			stackCardsPut.add(card); // from here on the intermitted is visible
			LOGGER.info(".acceptCard(" + player.getName() + ", " + card + ") intermitting on " + stackingsTop);
		} else { 
			// A Seven or Eight still in effect admits only the same rank. An intermit on it means
			// it was answered, and the initial top card never counts.
			if (!gotIntermitted()) if (!onFirstMove) if ((stackingsTop.getRank().equals(FrenchCard.Rank.Seven)) || (stackingsTop.getRank().equals(FrenchCard.Rank.Eight)))
				if (!stackingsTop.equalsRank(card))
					throw new MauMauException(card + " does not match stacking's top " + stackingsTop);
			if (ruleDenyJackOnJack) if (!onFirstMove) if (stackingsTop.getRank().equals(FrenchCard.Rank.Jack))
				if (stackingsTop.equalsRank(card))
					throw new MauMauException(player.getName() + " may not put " + card + " on " + stackingsTop);
			// Without a required suit, a card matches by rank or suit; a Jack matches anything.
			if (!gotSuitRequired()) if (!card.equalsRank(stackingsTop)) if (!card.equalsSuit(stackingsTop)) if (!card.getRank().equals(FrenchCard.Rank.Jack))
				throw new MauMauException(card + " does not match stacking's top " + stackingsTop);
			// A required suit admits only that suit or a Jack.
			if (gotSuitRequired()) if (!card.getRank().equals(FrenchCard.Rank.Jack)) if (!card.getSuit().equals(getSuitRequired()))
				throw new MauMauException(card + " does not match required suit " + getSuitRequired());
			// the card is valid against the stacking and the suit required
			stackCardsPut.add(card); // from here on the card is visible
			onFirstMove = false;
			if (card.getRank().equals(FrenchCard.Rank.Seven)) {
				// A pending Seven, with the penalty above 1, is raised by 2; otherwise the chain
				// starts at 2.
				if (actualPenalty > Table.PENALTY_INTERMITTING)
					actualPenalty += Table.PENALTY_INTERMITTING_SEVEN;
				else
					actualPenalty = Table.PENALTY_INTERMITTING_SEVEN;
			}
			if (!player.removeHandCard(card)) 
				LOGGER.warn("failed to remove " + card + " from " + player.getName());
			// Any accepted card fulfils the requirement; a new Jack sets a new one through
			// acceptSuitRequired.
			if (gotSuitRequired()) {
				LOGGER.info("dropping required " + actualSuitRequired);
				actualSuitRequired = null;
			}
			for (Iterator<TableObserver> iOl = observers.iterator(); iOl.hasNext();) // informing choir
				iOl.next().noteAcceptedCard(card, player.getId());
			LOGGER.info(".acceptCard(" + player.getName() + ", " + card + ") succeeded, stacking's top " + stackCardsPut.peek() + ", penalty " + actualPenalty);
		}
	} // accept

	// the player got acceptCard()'ed to respond with the suit required
	public void acceptSuitRequired(Player player, FrenchCard.Suit suit) throws MauMauException {
		// Allowed only after acceptCard in the same move.
		if (stackMovingPlayers.size() != stackCardsPut.size() - 1) 
			throw new MauMauException(player.getName() + " unexpectedly moving on " + stackMovingPlayers.size() + " / " + stackCardsPut.size());
		if (!player.equals(stackMovingPlayers.peek()))
			throw new MauMauException(player.getName() + " ought not require any suit");

		// Allowed only if this move put a Jack, not an intermit.
		if ((!gotIntermitted()) && (getStackingsTop().getRank().equals(FrenchCard.Rank.Jack))) {
			actualSuitRequired = suit;
			if (actualSuitRequired != null)
				for (Iterator<TableObserver> iOl = observers.iterator(); iOl.hasNext();) // informing choir
					iOl.next().noteAcceptedRequirement(suit, player.getId());
			LOGGER.info(".acceptSuitRequired(" + player.getName() + ", " + suit + ") succeeded, requiring " + actualSuitRequired);
		} else {
			throw new MauMauException(player.getName() + " did not put down a " + FrenchCard.Rank.Jack);
		}
	} // acceptSuitRequired	
	
	// the player got acceptCard()'ed to respond with the announcement Mau or MauMau
	public void acceptAnnouncement(Player player, Card.Announcement announcement) throws MauMauException {
		if (stackMovingPlayers.size() != stackCardsPut.size() - 1) 
			throw new MauMauException(player.getName() + " unexpectedly moving on " + stackMovingPlayers.size() + " / " + stackCardsPut.size());
		if (!player.equals(stackMovingPlayers.peek()))
			throw new MauMauException(player.getName() + " ought not make any announcement");
		if (announcement == null)
			throw new MauMauException(player.getName() + " makes invalid announcement " + announcement);
		// Checked after acceptCard, so the hand count already excludes the card just put.
		if ((announcement.equals(Card.Announcement.Mau)) && (player.getNumberOfHandCards() != 1)) 
				throw new MauMauException(player.getName() + " holds " + player.getNumberOfHandCards() + " cards and can not announce " + announcement);
		if ((announcement.equals(Card.Announcement.MauMau)) && (player.getNumberOfHandCards() != 0)) 
			throw new MauMauException(player.getName() + " holds " + player.getNumberOfHandCards() + " cards and can not announce " + announcement);
		actualAnnouncement = announcement;
		for (Iterator<TableObserver> iOl = observers.iterator(); iOl.hasNext();) // informing choir
			iOl.next().noteAcceptedAnnouncement(announcement, player.getId());
		LOGGER.info(".acceptAnnouncement(" + player.getName() + ", " + announcement + ") succeeded");
	} // acceptAnnouncement	

	@Override
	public Card getStackingsTop() {
		if (stackCardsPut.isEmpty())
			return null;
		// Relies on a real card below any markers; initStackingFromTalon and the rebuild keep one
		// at the bottom.
		int index = stackCardsPut.size(); // skip the intermit markers (null) on top
		Card top; do {
			index--;
			top = stackCardsPut.elementAt(index);
		} while (top == null);
		return top;
	}

	@Override
	public boolean gotIntermitted() {
		// A null on top means the last move was an intermit.
		return (!stackCardsPut.isEmpty()) && (stackCardsPut.peek() == null);
	}
	
	@Override
	public int getNumberOfCardsOnStacking() {
		int cards = 0;
		for (Iterator<Card> iter = stackCardsPut.iterator(); iter.hasNext();)
			if (iter.next() != null)
				cards++;
		return cards;
	}
	
	@Override
	public int getNumberOfCardsOnTalon() {
		return talon.size();
	}

	@Override
	public int getNumberOfPenaltyCards() {
		return actualPenalty;
	}

	@Override
	public FrenchCard.Suit getSuitRequired() {
		return actualSuitRequired; // null, if none required
	}

	@Override
	public boolean gotSuitRequired() {
		return (actualSuitRequired != null);
	}

	@Override
	public boolean registerTableObserver(TableObserver observer) {
		return observers.add(observer);
	}

	@Override
	public boolean unregisterTableObserver(TableObserver observer) {
		return observers.remove(observer);
	}
	
	public void unregisterAllTableObservers() {
		observers.clear();
	}

} // class Table
