/*
 * Checks the Mau-Mau rules Table enforces by driving two players directly, without a Match. setUp
 * builds a two-player table and starts a game; stacking() replaces the put cards with a single top
 * card, as if played earlier, and move() hands the player the card, makes them the mover and puts
 * the card. When the table refuses the card, move() takes the move back and the card out of the
 * hand, so the next check starts from the same hands. Tests reach into the table's package fields
 * (stackCardsPut, stackMovingPlayers, talon, onFirstMove, ruleDenyJackOnJack) to set up a
 * position.
 */
package dalrenex.model.maumau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dalrenex.model.FrenchCard.Rank;
import dalrenex.model.FrenchCard.Suit;

import java.util.Iterator;

import org.junit.Before;
import org.junit.Test;

public class TableTest {

	Table table;
	Player first;
	Player second;

	@Before
	public void setUp() {
		table = new Table(2, true);
		table.gameInit();
		Iterator<Player> players = table.getPlayers().iterator();
		first = players.next();
		second = players.next();
	}

	/** the stacking shows top, as after an earlier move */
	void stacking(Rank rank, Suit suit) {
		// The movers are cleared along with the cards, and onFirstMove is false, so the top card
		// counts as put in an earlier move.
		table.stackCardsPut.clear();
		table.stackCardsPut.push(new Card(rank, suit));
		table.stackMovingPlayers.clear();
		table.onFirstMove = false;
	}

	/**
	 * One whole move of player, who gets the card first; null intermits.
	 * @return whether the card was accepted
	 */
	boolean move(Player player, Rank rank, Suit suit) throws MauMauException {
		// A null card is an intermit, which draws as the table's rules say.
		Card card = rank == null ? null : new Card(rank, suit);
		if (card != null) player.takeCard(card);
		table.setMovingPlayer(player);
		try {
			player.putCard(card);
		} catch (MauMauException m) {
			// unsetMovingPlayer is not reached after a refusal, so the refused move's entry on
			// stackMovingPlayers is popped here.
			table.stackMovingPlayers.pop();
			// Removes the card taken before the put, so hand counts in later checks stay as they
			// were.
			player.removeHandCard(card);
			return false;
		}
		table.unsetMovingPlayer(player);
		return true;
	}

	@Test
	public void cardMatchesBySuitOrRankAndAJacksRequiredSuitBindsTheNextCard() throws MauMauException {
		stacking(Rank.Nine, Suit.Hearts);
		// Nine of Hearts on top: Ten of Spades matches neither suit nor rank; Nine of Clubs
		// matches the rank, and Ten of Clubs then matches its suit; King of Hearts no longer fits.
		assertFalse(move(first, Rank.Ten, Suit.Spades));
		assertTrue(move(first, Rank.Nine, Suit.Clubs));
		assertTrue(move(second, Rank.Ten, Suit.Clubs));
		assertFalse(move(first, Rank.King, Suit.Hearts));

		table.setMovingPlayer(first);
		first.takeCard(new Card(Rank.Jack, Suit.Diamonds));
		first.putCard(new Card(Rank.Jack, Suit.Diamonds));
		first.putRequirement(Suit.Hearts);
		table.unsetMovingPlayer(first);
		assertEquals(Suit.Hearts, table.getSuitRequired());

		// The Jack's required Hearts binds the next card: Queen of Diamonds is refused even though
		// the Jack was a Diamond, and Queen of Hearts is taken and clears the requirement.
		assertFalse(move(second, Rank.Queen, Suit.Diamonds));
		assertTrue(move(second, Rank.Queen, Suit.Hearts));
		assertFalse(table.gotSuitRequired());
	}

	@Test
	public void aRequirementNeedsAJackOfTheSameMove() throws MauMauException {
		stacking(Rank.Nine, Suit.Hearts);
		table.setMovingPlayer(first);
		first.takeCard(new Card(Rank.Nine, Suit.Clubs));
		first.putCard(new Card(Rank.Nine, Suit.Clubs));
		try {
			// A Nine was put, so the requirement throws and no suit is required.
			first.putRequirement(Suit.Hearts);
			fail("required a suit without a Jack");
		} catch (MauMauException m) {
			assertFalse(table.gotSuitRequired());
		}
	}

	@Test
	public void jackOnJackIsRefusedOnlyWhileTheRuleDeniesIt() throws MauMauException {
		stacking(Rank.Jack, Suit.Hearts);
		// The table built in setUp denies Jack on Jack.
		assertFalse(move(first, Rank.Jack, Suit.Clubs));

		table.ruleDenyJackOnJack = false;
		assertTrue(move(first, Rank.Jack, Suit.Clubs));
	}

	@Test
	public void aSevenOrEightIsAnsweredOnlyByItsRankOrAnIntermit() throws MauMauException {
		stacking(Rank.Eight, Suit.Hearts);
		// On an Eight even the same suit is refused, and so is a Jack; another Eight is taken, and
		// once the second player intermits, a Nine of Clubs fits the Eight of Clubs.
		assertFalse(move(first, Rank.Nine, Suit.Hearts));
		assertFalse(move(first, Rank.Jack, Suit.Hearts));
		assertTrue(move(first, Rank.Eight, Suit.Clubs));
		assertTrue(move(second, null, null));
		assertTrue("an intermit answers the Eight", move(first, Rank.Nine, Suit.Clubs));
	}

	@Test
	public void sevensAddUpThePenaltyThatAnIntermitDraws() throws MauMauException {
		stacking(Rank.Nine, Suit.Hearts);
		assertTrue(move(first, Rank.Seven, Suit.Hearts));
		// Each Seven adds two: 2 after the first and 4 after the second.
		assertEquals(2, table.getNumberOfPenaltyCards());
		assertTrue(move(second, Rank.Seven, Suit.Clubs));
		assertEquals(4, table.getNumberOfPenaltyCards());

		int handCards = first.getNumberOfHandCards();
		assertTrue(move(first, null, null));
		// The intermit draws all four, and the penalty goes back to PENALTY_INTERMITTING.
		assertEquals(handCards + 4, first.getNumberOfHandCards());
		assertEquals(Table.PENALTY_INTERMITTING, table.getNumberOfPenaltyCards());
	}

	@Test
	public void missingMauOrMauMauCostsCardsAndAFalseAnnouncementIsRefused() throws MauMauException {
		stacking(Rank.Nine, Suit.Hearts);
		first.dropHandCards(false);
		first.takeCard(new Card(Rank.King, Suit.Spades));
		assertTrue(move(first, Rank.Nine, Suit.Clubs));
		// The hand is the King plus the Nine taken; after the put one card is left with no Mau,
		// and one drawn makes two.
		assertEquals("one card left without Mau costs one", 2, first.getNumberOfHandCards());

		first.dropHandCards(false);
		assertTrue(move(first, Rank.Ten, Suit.Clubs));
		// The Ten of Clubs matches the Nine of Clubs, leaves no card with no MauMau, and two are
		// drawn.
		assertEquals("none left without MauMau costs two", 2, first.getNumberOfHandCards());

		table.setMovingPlayer(second);
		second.takeCard(new Card(Rank.Queen, Suit.Clubs));
		second.putCard(new Card(Rank.Queen, Suit.Clubs));
		try {
			// The second player still holds the cards dealt at setUp, so Mau is false and is
			// refused; the catch ends the move.
			second.putAnnouncement(Card.Announcement.Mau);
			fail("announced Mau holding " + second.getNumberOfHandCards() + " cards");
		} catch (MauMauException m) {
			table.unsetMovingPlayer(second);
		}

		first.dropHandCards(false);
		first.takeCard(new Card(Rank.King, Suit.Spades));
		first.takeCard(new Card(Rank.Queen, Suit.Spades));
		table.setMovingPlayer(first);
		first.putCard(new Card(Rank.Queen, Suit.Spades));
		first.putAnnouncement(Card.Announcement.Mau);
		table.unsetMovingPlayer(first);
		// The Queen of Spades matches the Queen of Clubs on rank, the King is left and Mau was
		// announced, so nothing is drawn.
		assertEquals("Mau was announced", 1, first.getNumberOfHandCards());
	}

	@Test
	public void aMoveOutOfTurnIsRefused() {
		stacking(Rank.Nine, Suit.Hearts);
		table.setMovingPlayer(first);
		second.takeCard(new Card(Rank.Nine, Suit.Clubs));
		try {
			second.putCard(new Card(Rank.Nine, Suit.Clubs));
			fail("second put a card on first's turn");
		} catch (MauMauException m) {
			// Still only the Nine of Hearts: the card put out of turn did not reach the stacking.
			assertEquals(1, table.getNumberOfCardsOnStacking());
		}
	}

	@Test
	public void theTalonIsRebuiltFromTheStackingAndAnExhaustedOneEndsTheGame() throws MauMauException {
		stacking(Rank.Nine, Suit.Hearts);
		// Adding at 0 builds the stacking from the bottom as King of Clubs, Ace of Clubs, then the
		// Nine of Hearts on top; two movers are pushed to go with the two cards below it.
		table.stackCardsPut.add(0, new Card(Rank.Ace, Suit.Clubs));
		table.stackCardsPut.add(0, new Card(Rank.King, Suit.Clubs));
		table.stackMovingPlayers.push(first);
		table.stackMovingPlayers.push(second);
		table.talon.clear();
		table.talon.push(new Card(Rank.Queen, Suit.Clubs));

		assertTrue(move(first, null, null));
		// The two cards under the top join the talon, which makes three with the Queen; one is
		// drawn, leaving two, and only the Nine of Hearts stays on the stacking.
		assertEquals("flipped, then one drawn", 2, table.getNumberOfCardsOnTalon());
		assertEquals(1, table.getNumberOfCardsOnStacking());
		assertEquals(new Card(Rank.Nine, Suit.Hearts), table.getStackingsTop());

		assertTrue(move(second, null, null));
		// Each intermit here draws one card, as the count of two shows, so these two empty the
		// talon; the next intermit finds nothing to draw and nothing under the top to flip.
		assertTrue(move(first, null, null));
		try {
			move(second, null, null);
			fail("talon and stacking hold no card to draw");
		} catch (TalonExhausted t) {
			assertEquals(0, table.getNumberOfCardsOnTalon());
		}
	}

	@Test
	public void handCardsCountAsMinusPointsOnlyAtADecidedGamesEnd() {
		first.dropHandCards(false);
		first.takeCard(new Card(Rank.Ace, Suit.Clubs));
		first.takeCard(new Card(Rank.Jack, Suit.Clubs));
		second.dropHandCards(false);
		second.takeCard(new Card(Rank.Ace, Suit.Hearts));
		table.gameCleanUp(true);
		// Ace and Jack give 13; with the second player's single Ace giving 11, the Ace counts 11
		// and the Jack 2.
		assertEquals(13, first.getMinusPoints());

		table.gameInit();
		// An undecided end adds no points for the newly dealt hands, so both totals stay as after
		// the first cleanup.
		table.gameCleanUp(false);
		assertEquals(13, first.getMinusPoints());
		assertEquals(11, second.getMinusPoints());
	}
}
