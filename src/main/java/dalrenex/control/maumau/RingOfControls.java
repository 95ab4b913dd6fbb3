/*
 * Keeps a fixed-capacity, ordered ring of PlayerControl entries for a game. Controls are appended
 * in join order up to the capacity given at construction, and a current index walks round them so
 * turns are handed out in a cycle. Lookups find a control by player, id or login. Boundary helpers
 * count or detach each control's boundary, and the ranking methods build one combined number per
 * control and sort by it. The counter numberOfPlayersAdded and the list grow together in
 * addControl, and the turn methods rely on that counter, so at least one control must be added
 * before they are used.
 */
package dalrenex.control.maumau;

import dalrenex.model.maumau.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class RingOfControls {

    final Logger LOGGER = Logger.getLogger(RingOfControls.class);

    /**
     * Count of accepted controls. Only addControl raises it and nothing lowers it, so it matches
     * the list size and serves as the modulus for turn order.
     */
    int numberOfPlayersAdded = 0;
    /**
     * Index of the control whose turn it is. It starts at the first control added and changes only
     * through setCurrentControl and setNextControl.
     */
    int currentPlayerIndex = 0;
    /**
     * A copy-on-write list, so iterators from getControls work on a snapshot and do not fail if a
     * control is added during iteration.
     */
    CopyOnWriteArrayList<PlayerControl> controls;
    /**
     * Capacity of the ring, fixed at construction and never below two.
     */
    int ringSize;

    public RingOfControls() {
        this(2);
    }

    public RingOfControls(int playersCount) {
        // Fewer than two players cannot form a ring, so 0, 1 or a negative count become 2, with a
        // warning.
        if (playersCount < 2) {
            LOGGER.warn("RingOfPlayers(" + playersCount + ") - using " + 2 + " instead of " + playersCount);
            playersCount = 2;
        }
        ringSize = playersCount;
        controls = new CopyOnWriteArrayList<PlayerControl>();
    }

    public Iterator<PlayerControl> getControls() {
        return controls.iterator();
    }

    /**
     * Returns false without adding when an equal control is already present or when ringSize
     * controls have already been accepted. Otherwise it appends at the end, so join order is turn
     * order.
     */
    public boolean addControl(PlayerControl playerControl) {
        if (!controls.isEmpty()) {
            if (controls.contains(playerControl)) {
                LOGGER.warn("did not add " + playerControl.getPlayer().getName() + ", already got that player");
                return false;
            }
        }

        if (numberOfPlayersAdded < ringSize) {
            controls.add(playerControl);
            LOGGER.info("added " + playerControl.getPlayer().getName() + " at #" + numberOfPlayersAdded);
            numberOfPlayersAdded++;
            return true;
        }
        LOGGER.warn("did not add " + playerControl.getPlayer().getName() + ", already got " + numberOfPlayersAdded + " players");
        return false;
    }

    /**
     * Calls setBoundary(null) on every control and counts those whose call returned true. An empty
     * ring gives 0.
     */
    public int disconnectBoundaries() {

        if (controls.isEmpty()) {
            return 0;
        }

        int disconnectedCount = 0;

        Iterator<PlayerControl> iter = getControls();
        while (iter.hasNext()) {
            PlayerControl c = iter.next();
            if (c.setBoundary(null)) {
                LOGGER.info("disconnected " + c.getPlayer().getName() + " from boundary");
                disconnectedCount++;
            }
        }

        return disconnectedCount;
    }

    /**
     * Throws before any index access when no control has been added, so callers get a
     * NoSuchElementException such as "0 of 4 positions occupied" instead of an index error.
     */
    void guardEmpty() throws NoSuchElementException {
        if (numberOfPlayersAdded == 0) {
            NoSuchElementException n = new NoSuchElementException(numberOfPlayersAdded + " of " + ringSize + " positions occupied");
            LOGGER.error(".getCurrentWithoutIncrease()", n);
            throw n;
        }
    }

    /**
     * Searches in ring order for the first control whose player equals the given one and makes it
     * current, returning its index. Without a match it returns -1 and leaves the current index
     * unchanged.
     */
    public int setCurrentControl(Player player) throws NoSuchElementException {
        guardEmpty();

        for (int i = 0; i < numberOfPlayersAdded; i++) {
            if (controls.get(i).getPlayer().equals(player)) {
                currentPlayerIndex = i;
                return currentPlayerIndex;
            }
        }
        return -1;
    }

    public void setNextControl() {
        // Wraps round the number of added controls, so with three controls the index goes 0, 1, 2,
        // 0. It needs at least one added control, because that count is the modulus.
        currentPlayerIndex = (currentPlayerIndex + 1) % numberOfPlayersAdded;
    }

    public PlayerControl getCurrentWithoutIncrease() throws NoSuchElementException {
        guardEmpty();
        return controls.get(currentPlayerIndex);
    }

    /**
     * Returns the control whose turn it is and then advances. Repeated calls on a ring A, B, C
     * that starts at A yield A, B, C, A.
     */
    public PlayerControl getCurrentAndIncrease() throws NoSuchElementException {
        guardEmpty();
        PlayerControl c = getCurrentWithoutIncrease();
        setNextControl();
        return c;
    }

    public int getNumberOfControls() {
        return numberOfPlayersAdded;
    }

    /**
     * Linear search comparing each player's id with equals. It returns the first match, or null
     * when none matches.
     */
    public PlayerControl getControl(Integer id) {
        for (PlayerControl c : controls) {
            if (c.getPlayer().getId().equals(id)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Linear search by login. It returns the first match, or null when none matches.
     */
    public PlayerControl getControl(String logIn) {
        for (PlayerControl c : controls) {
            if (c.getLogIn().equals(logIn)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Counts controls whose boundary is missing or reports itself not connected. The -1 marks an
     * empty ring, so it cannot be mistaken for zero unconnected controls.
     */
    public int getNumberOfControlsWithoutBoundaryConnected() {

        if ((controls == null) || controls.isEmpty()) {
            LOGGER.warn(".getNumberOfControlsNotConnected() on an empty ring " + "returning -1");
            return -1;
        }

        int notConnected = 0;
        for (PlayerControl c : controls) {
            if ((c.getBoundary() == null) || !c.getBoundary().isConnected()) {
                notConnected++;
            }
        }
        return notConnected;
    }

    /**
     * Counterpart of the count above: it counts controls with a present, connected boundary. On a
     * non-empty ring the two counts add up to the number of controls.
     */
    public int getNumberOfControlsWithBoundaryConnected() {

        if ((controls == null) || controls.isEmpty()) {
            LOGGER.warn(".getNumberOfControlsWithBoundaryConnected() on an empty ring " + "returning -1");
            return -1;
        }

        int connected = 0;
        for (PlayerControl c : controls) {
            if (c.getBoundary() != null && c.getBoundary().isConnected()) {
                connected++;
            }
        }
        return connected;
    }

    /**
     * An empty ring answers false before any counting. A non-empty ring answers true only when no
     * control is left unconnected.
     */
    public boolean gotAllControlsConnectedToBoundaries() {

        if ((controls == null) || controls.isEmpty()) {
            LOGGER.warn(".gotControlsConnected() on an empty ring");
            return false;
        }

        return (getNumberOfControlsWithoutBoundaryConnected() == 0);
    }

    /**
     * Because the comparison is >=, a tie goes to the later control in ring order. Starting at
     * Integer.MIN_VALUE means the first control is always taken, and an empty ring gives null.
     */
    public PlayerControl getHighestCountGamesWon() {

        int highestGamesCount = Integer.MIN_VALUE;
        PlayerControl havingHighest = null;

        for (PlayerControl c : controls) {
            if (c.getPlayer().getGamesWon() >= highestGamesCount) {
                havingHighest = c;
                highestGamesCount = havingHighest.getPlayer().getGamesWon();
            }
        }
        return havingHighest;
    }

    /**
     * Same scan over minus points: ties go to the later control, and an empty ring gives null.
     */
    public PlayerControl getHighestCountMinusPoints() {

        int highestMinusCount = Integer.MIN_VALUE;
        PlayerControl havingHighest = null;

        for (PlayerControl c : controls) {
            if (c.getPlayer().getMinusPoints() >= highestMinusCount) {
                havingHighest = c;
                highestMinusCount = havingHighest.getPlayer().getMinusPoints();
            }
        }
        return havingHighest;
    }

    /**
     * Util class holding one PlayerControl and its (long) sort criterion
     */
    class SortContainer implements Comparable<SortContainer> {
        Long criterion;
        PlayerControl control;

        public SortContainer(long criterion, PlayerControl control) {
            this.criterion = new Long(criterion);
            this.control = control;
        }

        /**
         * Orders ascending by criterion, so Arrays.sort places the lowest rating first.
         */
        public int compareTo(SortContainer o) {
            return criterion.compareTo(o.criterion);
        }

        public String toString() {
            return control.getPlayer().getName() + " (" + criterion + ')';
        }
    }

    /**
     * Returns one more than the number of decimal digits: 0 gives 1, 7 gives 2 and 42 gives 3.
     * Zero or negative input gives 1.
     */
    int getDecimalPositions(int number) {
        int positions = 1;
        while (number > 0) {
            number = number / 10;
            positions++;
        }
        return positions;
    }

    public ArrayList<PlayerControl> getSortedByGamesWon() {
        if (getNumberOfControls() == 0) {
            return new ArrayList<PlayerControl>();
        }

        // add padding digits
        long prefix = 10;
        // The prefix ends up as 10 raised to positions plus one. For example, a highest minus
        // count of 42 gives positions 3 and prefix 10000, which exceeds every non-negative minus
        // count, so games won decide first.
        int positions = getDecimalPositions(this.getHighestCountMinusPoints().getPlayer().getMinusPoints());
        while (positions > 0) {
            prefix *= 10;
            positions--;
        }

        // rate every player
        SortContainer[] container = new SortContainer[getNumberOfControls()];
        for (int i = 0; i < getNumberOfControls(); i++) {
            // Rating is prefix times games won, minus minus points. With prefix 10000, A with two
            // wins and 42 minus points scores 19958, B with two wins and 5 scores 19995, and C
            // with one win and 0 scores 10000.
            long rating = prefix * controls.get(i).getPlayer().getGamesWon();
            rating -= controls.get(i).getPlayer().getMinusPoints();
            container[i] = new SortContainer(rating, controls.get(i));
        }

        // For that example, ascending order gives C, A, B: fewest games won first, and among equal
        // wins the one with more minus points first. Equal ratings keep ring order, because the
        // object sort is stable.
        Arrays.sort(container);
        LOGGER.info(".getSortedByGamesWon()");
        ArrayList<PlayerControl> result = new ArrayList<PlayerControl>(getNumberOfControls());
        for (int i = 0; i < getNumberOfControls(); i++) {
            result.add(container[i].control);
            LOGGER.info(container[i].control.getPlayer().getName() + '\t' +
                    -1 * container[i].control.getPlayer().getMinusPoints() + '\t' +
                    container[i].control.getPlayer().getGamesWon());
        }
        return result;
    }

    public ArrayList<PlayerControl> getSortedByMinusPoints() {

        if (getNumberOfControls() == 0) {
            return new ArrayList<PlayerControl>();
        }

        // add padding digits to negative minusPoints
        long prefix = 10;
        // Here the prefix grows from the highest games-won count. For example, 7 gives positions 2
        // and prefix 1000, larger than any games-won value, so minus points decide first.
        int positions = getDecimalPositions(getHighestCountGamesWon().getPlayer().getGamesWon());
        while (positions > 0) {
            prefix *= 10;
            positions--;
        }

        // rate every player
        SortContainer[] container = new SortContainer[getNumberOfControls()];
        for (int i = 0; i < getNumberOfControls(); i++) {
            // -1 to invert negatives
            long rating = -1L * prefix * controls.get(i).getPlayer().getMinusPoints();
            // With prefix 1000, a player with 3 minus points and 7 wins rates -2993, one with 3
            // and 1 rates -2999, and one with 0 and 0 rates 0.
            rating += controls.get(i).getPlayer().getGamesWon();
            container[i] = new SortContainer(rating, controls.get(i));
        }

        // Ascending order puts the most minus points first and, among equal minus points, fewer
        // games won first. The example sorts to -2999, -2993, 0.
        Arrays.sort(container);
        LOGGER.info(".getSortedByMinusPoints()");
        ArrayList<PlayerControl> result = new ArrayList<PlayerControl>(getNumberOfControls());
        for (int i = 0; i < getNumberOfControls(); i++) {
            result.add(container[i].control);
            LOGGER.info(container[i].control.getPlayer().getName() + '\t' +
                    -1 * container[i].control.getPlayer().getMinusPoints() + '\t' +
                    container[i].control.getPlayer().getGamesWon());
        }
        return result;
    }

    public String toString() {
        StringBuilder s = new StringBuilder(controls.size() * 128);

        s.append(getClass().getSimpleName());
        s.append(' ');
        if (getNumberOfControls() > 0) {
            for (PlayerControl c : controls) {
                if (c == null) {
                    continue;
                }
                s.append(c.getPlayer().getName());
                s.append(", ");
            }
            // Removes the trailing ", " after the last name.
            if (s.length() > 0) {
                s.deleteCharAt(s.length() - 1);
                s.deleteCharAt(s.length() - 1);
            }
        } else {
            // An empty ring drops the space appended after the class name, leaving only the simple
            // class name.
            s.deleteCharAt(s.length() - 1);
        }
        return s.toString();
    }
}
