/*
 * Starts the card game either as a network client or as a table server, asking each setting on the
 * console unless the arguments contain the server switch, in which case settings come from option
 * and value pairs. The interactive path configures log4j, then either connects a human or
 * random-putting client and polls until it disconnects, or gathers server settings and hands them
 * to runServer. The argument path fills the same settings with defaults and exits the process with
 * status 0 or -1 depending on what runServer reports. runServer builds a fresh Match and
 * GameServer for each match and continues while matches finish and more are wanted.
 */
package dalrenex;

import dalrenex.control.maumau.Game;
import dalrenex.control.maumau.Match;
import dalrenex.remote.maumau.GameServer;
import dalrenex.remote.maumau.PlayerClient;
import dalrenex.remote.maumau.PlayerClientConsole;
import dalrenex.remote.maumau.PlayerClientConsolePuttingAtRandom;
import dalrenex.view.maumau.LocalPlayerConsole;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

public class Starter {

    static final Console CONSOLE = Console.getConsole();
    /**
     * PREFIX constants name options whose value is the next argument; SWITCH constants are flags
     * that count by mere presence, and all of them are matched ignoring case.
     */
    static final String PREFIX_LOG4J_PROPERTIES_FILE = "--log4jProperties";
    static final String PREFIX_PLAYERS_COUNT = "--playersCount";
    static final String PREFIX_MATCH_POINTS = "--matchPoints";
    static final String PREFIX_TABLE_NAME = "--tableName";
    static final String PREFIX_PORT = "--port";
    static final String PREFIX_MATCHES_TO_HOST = "--matchCount";
    /**
     * The first three switches each clear the setting they feed (denyJackOnJack,
     * winnersNeighbourOpensNextGame, decideMatchOnMinusPoints); continuous sets the match count to
     * -1 and gC turns on collection between matches.
     */
    static final String SWITCH_RULE_ALLOW_JACK_ON_JACK = "--allowJackOnJack";
    static final String SWITCH_WINNER_STARTS = "--winnerOpensNextGame";
    static final String SWITCH_DECIDE_MATCH_ON_GAMES_WON = "--decideMatchOnGamesWon";
    static final String SWITCH_START_SERVER = "--startServer";
    static final String SWITCH_SERVE_CONTINUOUSLY = "--continuous";
    static final String SWITCH_GARBAGE_COLLECTION = "--gC";

    public static void main(String[] args) {
        // Without the server switch every setting is prompted for; each yes/no question repeats
        // until the answer is one of its two letters in either case, and an empty line picks the
        // default shown.
        if (!containsKey(args, SWITCH_START_SERVER)) { // interactive start, asking on the console ..
            String s = null;
            // logging configuration ..
            do {
                CONSOLE.print("Load logging-configuration from external file (y/n, <RETURN> = n)? ");
                s = getString("n");
            } while (!s.equalsIgnoreCase("n") && !s.equalsIgnoreCase("y"));
            if (s.equalsIgnoreCase("y")) {
                CONSOLE.print("Name of file to load log4j-configuration from: ");
                s = CONSOLE.readString();
                // The file name goes to log4j as typed, after trimming; the default answer n uses
                // log4j's basic console configuration instead.
                PropertyConfigurator.configure(s);
            } else {
                BasicConfigurator.configure();
            }
            // client or server ...
            do {
                CONSOLE.print("Start client (player) or server (table) (c/s, <RETURN> = c)? ");
                s = getString("c");
            } while (!s.equalsIgnoreCase("c") && !s.equalsIgnoreCase("s"));
            if (s.equalsIgnoreCase("c")) { // he wants to start a client
                // player or bot ...
                do {
                    CONSOLE.print("Start player or bot (p/b, <RETURN> = p)? ");
                    s = getString("p");
                } while (!s.equalsIgnoreCase("p") && !s.equalsIgnoreCase("b"));
                PlayerClient player;
                if (s.equalsIgnoreCase("b")) { // create a bot
                    player = new PlayerClientConsolePuttingAtRandom();
                } else { // create a player
                    player = new PlayerClientConsole();
                    CONSOLE.print("Enter player's name (<RETURN> = " + player.getName() + ") ");
                    String name = getString(player.getName());
                    // A new client is built only when the typed name differs from the default name
                    // ignoring case, so retyping the default in other case keeps the first object.
                    if (!player.getName().equalsIgnoreCase(name)) {
                        player = new PlayerClientConsole(name);
                    }
                }
                // table to connect
                CONSOLE.print("Name of table (server) to connect (<RETURN> = " + GameServer.DEFAULT_GAME_NAME + ") ");
                String tableName = getString(GameServer.DEFAULT_GAME_NAME);
                // host to start at ...
                CONSOLE.print("Adress (hostname or IP) where to look for " + tableName + " (<RETURN> = " + GameServer.DEFAULT_HOST + ") ");
                String remoteHostAdress = getString(GameServer.DEFAULT_HOST);
                // port at host to connect to ...
                CONSOLE.print("Port at " + remoteHostAdress + " to look for " + tableName + " (<RETURN> = " + GameServer.DEFAULT_PORT + ") ");
                int remoteHostPort = getIntFromConsole(GameServer.DEFAULT_PORT);
                // start the player ...
                if (player.connect(tableName, remoteHostAdress, remoteHostPort)) {
                    CONSOLE.println(player.getName() + " connected, waiting for competitors ...");
                }
                // wait for it to be done
                try {
                    // The connected message above shows only when connect returns true; this loop
                    // runs either way and polls once a second until isConnected reports false.
                    while (player.isConnected()) {
                        Thread.sleep(1000L);
                    }
                } catch (Exception e) {
                    // Any exception while sleeping disconnects the client before the closing
                    // message.
                    CONSOLE.println("Caught an exception while waiting for " + player.getName() + " to end", e);
                    player.disconnect();
                }
                CONSOLE.println(player.getName() + " is done");
                return;
                // end of client start
            }
            // server start
            // number of players expected at a table ..
            CONSOLE.print("Number of players expected at table (<RETURN> = 2) ");
            // Neither count is checked here; both go on to runServer as entered.
            int numberOfPlayers = getIntFromConsole(2);
            // number of them playing at this console ..
            CONSOLE.print("Number of players at this console (<RETURN> = 0) ");
            int numberOfLocalPlayers = getIntFromConsole(0);
            // deny jack on jack ..
            boolean denyJackOnJack = true;
            do {
                CONSOLE.print("Deny Jack on Jack (y/n, <RETURN> = y)? ");
                s = getString("y");
            } while (!s.equalsIgnoreCase("n") && !s.equalsIgnoreCase("y"));
            if (s.equalsIgnoreCase("n")) {
                denyJackOnJack = false;
            }
            // winner opens next game (instead of looser) ..
            boolean winnersNeighbourOpensNextGame = true;
            do {
                CONSOLE.print("Shall winners neighbour open subsequent game (y/n, <RETURN> = y)? ");
                s = getString("y");
            } while (!s.equalsIgnoreCase("n") && !s.equalsIgnoreCase("y"));
            if (s.equalsIgnoreCase("n")) {
                winnersNeighbourOpensNextGame = false;
            }
            // points count for a match .. at that count of minus points a player loses
            CONSOLE.print("Number of match-points (<RETURN> = " + Match.DEFAULT_MATCH_POINTS + ") ");
            int matchPoints = getIntFromConsole(Match.DEFAULT_MATCH_POINTS);
            // decide match on won game counts ..
            boolean decideMatchOnMinusPoints = true;
            do {
                CONSOLE.print("Decide match on " + matchPoints + " minus-points (y/n, <RETURN> = y)? ");
                s = getString("y");
            } while (!s.equalsIgnoreCase("n") && !s.equalsIgnoreCase("y"));
            if (s.equalsIgnoreCase("n")) {
                decideMatchOnMinusPoints = false;
            }
            // table name ...
            CONSOLE.print("Name of table (server) to set up (<RETURN> = " + GameServer.DEFAULT_GAME_NAME + ") ");
            String tableName = getString(GameServer.DEFAULT_GAME_NAME);
            // input of port ...
            CONSOLE.print("Port to make " + tableName + " accessible at (<RETURN> = " + GameServer.DEFAULT_PORT + ") ");
            int portNumber = getIntFromConsole(GameServer.DEFAULT_PORT);
            // amount of matches to host ...
            CONSOLE.print("Matches to carry out (<RETURN> = 1) ");
            int matchesToRun = getIntFromConsole(1);
            boolean doGC = true;
            // A negative count means run until a match fails and a count above 1 means several
            // matches, so only then is the collection question asked; for 0 or 1 collection stays
            // on, and 0 still runs one match because runServer loops with do-while.
            if (matchesToRun < 0 || matchesToRun > 1) { // several matches, ask about collecting garbage ..
                do {
                    CONSOLE.print("Activate garbage collection after a match is done (y/n, <RETURN> = y)? ");
                    s = getString("y");
                } while (!s.equalsIgnoreCase("n") && !s.equalsIgnoreCase("y"));
                if (s.equalsIgnoreCase("n")) {
                    doGC = false;
                }
            }
            // start the server ...
            if (runServer(numberOfPlayers, numberOfLocalPlayers, denyJackOnJack, winnersNeighbourOpensNextGame,
                          matchPoints, decideMatchOnMinusPoints, tableName, portNumber, matchesToRun, doGC)) {
                // runServer returns false once a match fails to start or breaks off, and then no
                // summary is printed; the count shown is the requested one, -1 for continuous.
                CONSOLE.println(tableName + " is done after " + matchesToRun + " matche(s)");
            }
        } else { // straight start ...
            if (straightServerStart(args)) {
                CONSOLE.println("Finished straight server-start");
                // The process exits explicitly here, with status -1 on failure, rather than
                // returning from main.
                System.exit(0);
            } else {
                CONSOLE.println("Failed with straight server-start");
                System.exit(-1);
            }
            // end of straight server start
        }
    }

    /**
     * Returns the trimmed line read, or proposedString when the line is empty; readString never
     * yields null, so with a non-null proposal the loop runs once, while a null proposal makes an
     * empty line be read again.
     */
    static String getString(String proposedString) {
        String result = null;
        do {
            result = CONSOLE.readString();
            if (result.length() == 0) {
                result = proposedString;
            }
        } while (result == null);
        return result;
    }

    /**
     * Empty input returns proposedInt; anything else must parse as an int, for example "8080"
     * gives 8080, while "80a" prints the parse error and a new line is read.
     */
    static int getIntFromConsole(int proposedInt) {
        Integer result = null;
        do {
            String s = CONSOLE.readString();
            if (s.length() == 0) {
                result = new Integer(proposedInt);
            } else {
                try {
                    result = new Integer(s);
                } catch (NumberFormatException e) {
                    CONSOLE.println("Failed to parse \"" + s + '"', e);
                }
            }
        } while (result == null);
        return result.intValue();
    }

    /**
     * Called from main only when the server switch is present, so its check always holds there;
     * without it nothing starts and false is returned after logging is configured. No console
     * players are seated in this mode.
     */
    static boolean straightServerStart(String[] args) {
        boolean result = false;
        // log4j properties file
        String s = getSuccessorString(args, PREFIX_LOG4J_PROPERTIES_FILE);
        if (s != null) {
            PropertyConfigurator.configure(s);
        } else {
            BasicConfigurator.configure();
        }
        // server start flag ..
        if (containsKey(args, SWITCH_START_SERVER)) {
            // number of players expected at a table ..
            int numberOfPlayers = 2;
            Integer i = getIntSucceeding(args, PREFIX_PLAYERS_COUNT);
            // Values of zero or less, missing values and unparseable ones all keep the default, so
            // --playersCount 0 still sets up a table for 2.
            if (i != null && i.intValue() > 0) {
                numberOfPlayers = i.intValue();
            }
            // deny jack on jack ..
            boolean denyJackOnJack = true;
            if (containsKey(args, SWITCH_RULE_ALLOW_JACK_ON_JACK)) {
                denyJackOnJack = false;
            }
            // winner opens next game (instead of looser) ..
            boolean winnersNeighbourOpensNextGame = true;
            if (containsKey(args, SWITCH_WINNER_STARTS)) {
                winnersNeighbourOpensNextGame = false;
            }
            // points count for a match .. at that count of minus points a player loses
            int matchPoints = Match.DEFAULT_MATCH_POINTS;
            i = getIntSucceeding(args, PREFIX_MATCH_POINTS);
            if (i != null && i.intValue() > 0) {
                matchPoints = i.intValue();
            }
            // decide match on won game counts ..
            boolean decideMatchOnMinusPoints = true;
            if (containsKey(args, SWITCH_DECIDE_MATCH_ON_GAMES_WON)) {
                decideMatchOnMinusPoints = false;
            }
            // table name ...
            String tableName = GameServer.DEFAULT_GAME_NAME;
            s = getSuccessorString(args, PREFIX_TABLE_NAME);
            if (s != null && s.length() > 0) {
                tableName = s;
            }
            // input of port ...
            int portNumber = GameServer.DEFAULT_PORT;
            i = getIntSucceeding(args, PREFIX_PORT);
            if (i != null && i.intValue() > 0) {
                portNumber = i.intValue();
            }
            // amount of matches to host ...
            int matchesToRun = 1;
            i = getIntSucceeding(args, PREFIX_MATCHES_TO_HOST);
            if (i != null && i.intValue() > 0) {
                matchesToRun = i.intValue();
            }
            // The continuous switch wins over any match count given, since it overwrites
            // matchesToRun afterwards.
            if (containsKey(args, SWITCH_SERVE_CONTINUOUSLY)) {
                matchesToRun = -1;
            }
            // start the server ...
            result = runServer(numberOfPlayers, 0, denyJackOnJack, winnersNeighbourOpensNextGame, matchPoints,
                               decideMatchOnMinusPoints, tableName, portNumber, matchesToRun,
                               containsKey(args, SWITCH_GARBAGE_COLLECTION));
        }
        return result;
    }

    /**
     * Runs matches one after another, each on a new Match and a new GameServer with the same name
     * and port, and returns true when the last server came up and was waited for without a
     * throwable.
     */
    static boolean runServer(int numberOfPlayers, int numberOfLocalPlayers, boolean denyJackOnJack, boolean winnersNeighbourOpensNextGame,
                             int matchPoints, boolean decideMatchOnMinusPoints, String tableName,
                             int portNumber, int matchesToHost, boolean doGC) {
        boolean isRunning = false;
        int matchesCarriedOut = 0;
        GameServer server;
        // A negative matchesToHost removes the count limit, so only a failed start or a caught
        // throwable ends the loop; 0 behaves like 1 since the body runs before the condition.
        do {
            Match match = new Match(numberOfPlayers, denyJackOnJack, winnersNeighbourOpensNextGame, matchPoints,
                                    decideMatchOnMinusPoints);
            // players at this console take the first seats, remote players the remaining ones
            for (int i = 0; i < numberOfLocalPlayers; i++) {
                // Each local player is attached three ways: as a seat through connectBoundary, and
                // as observer of both the match and its table.
                LocalPlayerConsole localPlayer = new LocalPlayerConsole();
                match.connectBoundary(localPlayer);
                match.registerMatchObserver(localPlayer);
                match.getTable().registerTableObserver(localPlayer);
            }
            server = new GameServer(tableName, portNumber, match);
            server.start();
            // wait for it to come up
            try {
                // A fixed pause of Game.TIME_TO_SLEEP lets the started server come up; isAlive
                // afterwards decides whether the match counts as registered.
                Thread.sleep(Game.TIME_TO_SLEEP);
            } catch (InterruptedException e) {
                CONSOLE.println("Caught an exception while waiting for " + server.getName(), e);
                isRunning = false;
            }
            if (server.isAlive()) { // chances to succeed ..
                CONSOLE.println(server.getName() + " registered, starting match #" + matchesCarriedOut);
                isRunning = true;
                // wait for it to be done ..
                try {
                    // Polls at the same interval until the server stops or reports failure; a
                    // failed match still counts as carried out, and match numbers in the messages
                    // start at 0.
                    while (server.isAlive() && !server.hasFailed()) {
                        Thread.sleep(Game.TIME_TO_SLEEP);
                    }
                    CONSOLE.println(server.getName() + " finished match #" + matchesCarriedOut);
                    matchesCarriedOut++;
                    if (doGC) { // clean-up
                        long startTime = System.currentTimeMillis();
                        CONSOLE.print("Cleaning up ... ");
                        System.gc();
                        // Elapsed milliseconds are divided by 1000 in integer arithmetic, so 1500
                        // ms prints as 1 sec.
                        CONSOLE.println("took " + (System.currentTimeMillis() - startTime) / 1000 + " sec.");
                    }
                } catch (Throwable t) {
                    // Any throwable while waiting, interruption included, terminates the server
                    // and stops further matches.
                    CONSOLE.println("Caught an exception while waiting for " + server.getName(), t);
                    if (server.terminate()) {
                        CONSOLE.println(server + " terminated");
                    }
                    isRunning = false;
                }
            } else {
                CONSOLE.println("Failed to register " + server.getName());
                isRunning = false;
            }
        } while ((matchesToHost < 0 || matchesCarriedOut < matchesToHost) && isRunning);
        if (server != null) {
            try {
                // The server of the last match is finalized directly, with any throwable reported
                // instead of propagated.
                server.finalize();
            } catch (Throwable t) {
                CONSOLE.println("Caught an exception finalizing server", t);
            }
        }
        return isRunning;
    }

    /**
     * Returns the trimmed argument following the first case-insensitive match of key, or null when
     * key is absent or is the last argument; for {"--port", " 9000"} it gives "9000".
     */
    static String getSuccessorString(String[] args, String key) {
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equalsIgnoreCase(key)) {
                return args[i + 1].trim();
            }
        }
        return null;
    }

    /**
     * Returns null for an absent key as well as for a value that is no int, the latter with a
     * printed parse message; callers then fall back to their defaults.
     */
    static Integer getIntSucceeding(String[] args, String key) {
        String s = getSuccessorString(args, key);
        if (s != null) {
            try {
                return new Integer(s);
            } catch (NumberFormatException e) {
                CONSOLE.println("Failed to parse \"" + s + '\'', e);
                return null;
            }
        }
        return null;
    }

    /**
     * Checks every argument, option values included, ignoring case, so "--GC" counts like "--gC".
     */
    static boolean containsKey(String[] args, String key) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only static members are used, so no instances are made.
     */
    private Starter() {
    }
}
