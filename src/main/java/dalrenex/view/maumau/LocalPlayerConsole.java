package dalrenex.view.maumau;

import dalrenex.Console;
import dalrenex.model.FrenchCard;
import dalrenex.model.maumau.Card;
import dalrenex.model.maumau.Player;
import dalrenex.remote.maumau.PlayerBoundaryInterface;

import java.util.ArrayList;

/**
 * Console implementation of a player's boundary interface.
 *
 * Reports events to the console and asks the user there for their moves.
 */
public class LocalPlayerConsole implements PlayerBoundaryInterface
{
  /**
   * One console shared by every instance. All prompts and reads go through it.
   */
  protected static Console CONSOLE = Console.getConsole();

  /**
   * Player associated with this player's console.
   */
  protected Player player;

  /**
   * SEPERATOR is a tab between a menu number and its entry. EMPTY ends the line after a choice was
   * read.
   */
  static final String
    EMPTY = "",
    SEPERATOR = "\t";

  /**
   * Menu texts, built on first use by getSuitRequired and getAnnouncement and then kept for all
   * instances.
   */
  static String
    SUIT_TEXT,
    ANNOUNCEMENT_TEXT;

  /**
   * Cached because values() returns a new array on each call. The array index is the number shown
   * in the menu.
   */
  static final FrenchCard.Suit[] SUIT_VALUES = FrenchCard.Suit.values();

  static final Card.Announcement[] ANNOUNCEMENT_VALUES = Card.Announcement.values();

  /**
   * Counts the games started by this console's player.
   */
  int gamesStarted;

  public LocalPlayerConsole()
  {
    gamesStarted = 0;
  }

  /**
   * Needs a player set through setPlayer. With none, getName throws NullPointerException.
   */
  protected void reportRequestPutCard(int moveNumber)
  {
    CONSOLE.println(
      player.getName() + " make your move " + moveNumber + " and choose one of the following cards to put"
    );
  }

  /**
   * Lists the player's hand cards on the console and lets the user choose one to put.
   *
   * @param moveNumber number of the move
   *
   * @return the chosen card or null if the user chose to intermit or entered a number
   * out of range
   */
  @Override
  public Card getCardToPut(int moveNumber)
  {
    reportRequestPutCard(moveNumber);
    // Cards are numbered from 0 in hand order, and the number after the last card means intermit.
    // With three hand cards the menu shows 0, 1 and 2 for the cards and 3 for intermit, and the
    // prompt reads [0 .. 3].
    int index = 0;
    for (Card c : player.getHandCards())
    {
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
    // From here on, index holds the user's entry rather than the menu size.
    index = CONSOLE.readInt();

    Card cardToPut = null;
    // Only 0 up to the number of hand cards minus one picks a card. The intermit entry, negatives
    // and larger numbers all give null, so the caller cannot tell intermit from a bad entry.
    if (index < player.getNumberOfHandCards() && index >= 0)
      cardToPut = player.getHandCard(index);
    CONSOLE.println(EMPTY);

    return cardToPut;
  }

  protected void reportRequestSuitRequired(int moveNumber)
  {
    CONSOLE.println(
      player.getName() + " make your move " + moveNumber + " and choose one of the following suits to require"
    );
  }

  /**
   * Lists the suits on the console and lets the user choose one to require.
   *
   * @param moveNumber number of the move
   * @return the chosen suit or null if the user chose none
   */
  @Override
  public FrenchCard.Suit getSuitRequired(int moveNumber)
  {
    // the menu text is built once and shared by all instances
    if (SUIT_TEXT == null)
    {
      StringBuilder builder = new StringBuilder(SUIT_VALUES.length * 80);
      int i;
      for (i = 0; i < SUIT_VALUES.length; i++)
      {
        builder.append(i);
        builder.append(SEPERATOR);
        builder.append(SUIT_VALUES[i]);
        builder.append(System.getProperty("line.separator"));
      }
      builder.append(i);
      builder.append(SEPERATOR);
      builder.append("none (do not require any suit)");
      builder.append(System.getProperty("line.separator"));
      SUIT_TEXT = builder.toString();
    }

    FrenchCard.Suit suit;
    reportRequestSuitRequired(moveNumber);
    CONSOLE.println(SUIT_TEXT);
    CONSOLE.print("enter number of suit to require [0 .. " + SUIT_VALUES.length + "] ");

    // Entries 0 to 3 pick the suit at that index in SUIT_VALUES. Every other number, the "none"
    // entry included, returns null.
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

  protected void reportRequestGetAnnouncement(int moveNumber)
  {
    CONSOLE.println(
      player.getName() + " make your move " + moveNumber + " and choose one of the following announcements to make"
    );
  }

  /**
   * Lists the announcements on the console and lets the user choose one to make.
   *
   * @param moveNumber number of the move
   * @return the chosen announcement or null if the user chose none
   */
  @Override
  public Card.Announcement getAnnouncement(int moveNumber)
  {
    // the menu text is built once and shared by all instances
    if (ANNOUNCEMENT_TEXT == null)
    {
      StringBuilder builder = new StringBuilder(ANNOUNCEMENT_VALUES.length * 80);
      int i;
      for (i = 0; i < ANNOUNCEMENT_VALUES.length; i++)
      {
        builder.append(i);
        builder.append(SEPERATOR);
        builder.append(ANNOUNCEMENT_VALUES[i]);
        builder.append(System.getProperty("line.separator"));
      }
      builder.append(i);
      builder.append(SEPERATOR);
      builder.append("none (do not make any announcement)");
      builder.append(System.getProperty("line.separator"));
      ANNOUNCEMENT_TEXT = builder.toString();
    }

    Card.Announcement announcement;
    reportRequestGetAnnouncement(moveNumber);
    CONSOLE.println(ANNOUNCEMENT_TEXT);
    CONSOLE.print("enter number of announcement to make [0 .. " + ANNOUNCEMENT_VALUES.length + "] ");

    // Entries 0 and 1 pick the announcement at that index. Every other number returns null.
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

  /**
   * Sets the player associated with this console.
   *
   * @param player this console's associated player
   *
   * @return whether the referenced player changed
   */
  public boolean setPlayer(Player player)
  {
    // Compared by reference, not with equals. Passing the current player again changes nothing and
    // returns false.
    if (this.player == player)
      return false;
    this.player = player;
    return true;
  }

  /**
   * Returns the number of games started by this console's player.
   *
   * @return number of games started by this console's player
   */
  public int getGamesStarted()
  {
    return gamesStarted;
  }

  @Override
  public boolean isConnected() {
    // Connected here just means a player has been set, so setPlayer(null) turns it false.
    return player != null;
  }

  @Override
  public void noteGameStart(int gameNumber, int startersId, Card stackingsTop) {
    CONSOLE.print("player #" + startersId + " starts game #" + gameNumber);

    // Only games started by this console's player are counted. With no player set this throws
    // NullPointerException.
    if (player.getId() == startersId)
    {
      gamesStarted++;
      CONSOLE.println(", that is " + gamesStarted + (gamesStarted % 100 / 10 == 1 ? "th" : gamesStarted % 10 == 1 ? "st"
          : gamesStarted % 10 == 2 ? "nd" : gamesStarted % 10 == 3 ? "rd" : "th") + " game started");
    }
    else
      CONSOLE.println(EMPTY);
  }

  @Override
  public void noteGameFinishedWithWinner(int gameNumber, int winnersId,
      ArrayList<Integer> currentRanking) {
    CONSOLE.println("player #" + winnersId + " wins game #" + gameNumber);
  }

  @Override
  public void noteGameFinishedWithPlayerTimingOut(int gameNumber, int playersId) {
    CONSOLE.println("player #" + playersId + " timed out on game #" + gameNumber);
  }


  @Override
  public void noteGameFinishedWithTalonExhausted(int gameNumber) {
    CONSOLE.println("talon exhausted on game #" + gameNumber);
  }


  @Override
  public void noteMatchFinishedWithWinner(ArrayList<Integer> idRanking) {
    CONSOLE.println("match is done conventionally, players' ranking: " + idRanking);
  }


  @Override
  public void noteMatchFinishedWithTooManyUndecidedGames(int gamesStarted, int gamesDecided) {
    CONSOLE.println(
      "match is terminated, started " + gamesStarted + " games but just got " + gamesDecided + " done conventionally"
    );
  }


  @Override
  public void noteFlippedStacking(Card stackingsTop) {
    CONSOLE.println("table flipped stacking, on top: " + stackingsTop);
  }


  @Override
  public void noteAcceptedIntermit(int intermittingPlayersId) {
    CONSOLE.println("player #" + intermittingPlayersId + " intermitted");
  }


  @Override
  public void noteAcceptedCard(Card card, int puttingPlayersId) {
    CONSOLE.println("player #" + puttingPlayersId + " put " + card);
  }


  @Override
  public void noteAcceptedAnnouncement(Card.Announcement announcement, int announcingPlayersId) {
    CONSOLE.println("player #" + announcingPlayersId + " announced " + announcement);
  }


  @Override
  public void noteAcceptedRequirement(FrenchCard.Suit requirement, int requiringPlayersId) {
    CONSOLE.println("player #" + requiringPlayersId + " required suit " + requirement);
  }


  @Override
  public void notePlayerReceivedHandCards(int handCardsCount, int playersId) {
    CONSOLE.println("player #" + playersId + " received " + handCardsCount + " cards");
  }


  @Override
  public void noteMatchFinishedWithPlayerTimingOut(int gamesStarted, int timingOutPlayerId) {
    CONSOLE.println(
      "match is terminated with game #" + gamesStarted + ", player #" + timingOutPlayerId + " timed out"
    );
  }


  @Override
  public void noteMatchFinishedWithUnexpectedDisconnect(int gamesStarted, int movingPlayerId) {
    CONSOLE.println(
      "match is terminated with game #" + gamesStarted + ", connection broke down while #" + movingPlayerId + " was moving"
    );
  }


  @Override
  public void noteMatchFinishedWithUnexpectedInterrupt(int gamesStarted, int movingPlayerId) {
    CONSOLE.println(
      "match is terminated with game #" + gamesStarted + ", connection broke down while #" + movingPlayerId + " was moving"
    );
  }
}
