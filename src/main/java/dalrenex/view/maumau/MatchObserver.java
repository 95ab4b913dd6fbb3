package dalrenex.view.maumau;

import dalrenex.model.maumau.Card;

import java.util.ArrayList;

/**
 * Defines notification methods for match observers (views).
 */
public interface MatchObserver
{
    /**
     * Called when a game starts.
     *
     * @param gameNumber number of the game started
     * @param startersId id of the player starting the game
     * @param stackingsTop card on top of the stacking pile at the start
     */
    public void noteGameStart(int gameNumber, int startersId, Card stackingsTop);

    /**
     * Called when a player wins a game.
     *
     * @param gameNumber number of the game finished
     * @param winnersId id of the winning player
     * @param currentRanking list of player ids in ranking order
     */
    public void noteGameFinishedWithWinner(int gameNumber, int winnersId, ArrayList<Integer> currentRanking);

    /**
     * Called when a game ends with a player timing out.
     *
     * @param gameNumber number of the game finished
     * @param playersId id of the player timing out
     */
    public void noteGameFinishedWithPlayerTimingOut(int gameNumber, int playersId);

    /**
     * Called when a game ends with the talon exhausted.
     *
     * @param gameNumber number of the game finished
     */
    public void noteGameFinishedWithTalonExhausted(int gameNumber);

    /**
     * Called when the match ends with a winner.
     *
     * @param idRanking list of player ids in ranking order
     */
    public void noteMatchFinishedWithWinner(ArrayList<Integer> idRanking);

    /**
     * Called when the match ends with a player timing out.
     *
     * @param gamesStarted number of games started in the match
     * @param timingOutPlayerId id of the player timing out
     */
    public void noteMatchFinishedWithPlayerTimingOut(int gamesStarted, int timingOutPlayerId);

    /**
     * Called when the match ends with too many undecided games.
     *
     * @param gamesStarted number of games started in the match
     * @param gamesDecided number of games decided in the match
     */
    public void noteMatchFinishedWithTooManyUndecidedGames(int gamesStarted, int gamesDecided);

    /**
     * Called when the match ends due to an unexpected disconnect.
     *
     * @param gamesStarted number of games started in the match
     * @param movingPlayerId id of the player that was moving
     */
    public void noteMatchFinishedWithUnexpectedDisconnect(int gamesStarted, int movingPlayerId);

    /**
     * Called when the match ends due to an unexpected interrupt.
     *
     * @param gamesStarted number of games started in the match
     * @param movingPlayerId id of the player that was moving
     */
    public void noteMatchFinishedWithUnexpectedInterrupt(int gamesStarted, int movingPlayerId);
}
