package dalrenex.view.maumau;

/**
 * Getters for rendering the state of a match, plus registration of match observers.
 */
public interface ObservableMatch
{
    /**
     * Adds an observer to the list of observers if it is not already in the list.
     *
     * @param matchObserver match observer to add to list
     *
     * @return if the observer was added
     */
    public boolean registerMatchObserver(MatchObserver matchObserver);

    /**
     * Removes an observer from the list of observers if it is already in the list.
     *
     * @param matchObserver match observer to remove from list
     *
     * @return if the observer was removed
     */
    public boolean unregisterMatchObserver(MatchObserver matchObserver);

    /**
     * Returns the points the match is played about.
     *
     * @return points to play a match about
     */
    public int getMatchPoints();

    /**
     * Returns the number of games having started by now.
     *
     * @return number of games started
     */
    public int getNumberOfGamesStarted();

    /**
     * Returns the number of games having been decided by now.
     *
     * @return number of games decided
     */
    public int getNumberOfGamesDecided();

    /**
     * Returns the number of undecided games.
     *
     * @return number of games undecided
     */
    public int getNumberOfGamesUndecided();

    /**
     * Returns whether the match is decided on minus points.
     *
     * @return whether the match is decided on minus points
     */
    public boolean isDecidedOnMinusPoints();

    /**
     * Returns whether the next game starts with the previous game's winner.
     *
     * @return whether the next game starts with the previous winner
     */
    public boolean nextGameStartsWithPreviousWinner();
}
