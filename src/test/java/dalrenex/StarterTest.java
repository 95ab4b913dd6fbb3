/*
 * Tests the program's starter from the outside: argument parsing, a table set up through console
 * answers or through arguments, several matches on one port, a human answering at the console,
 * logging to a given file, and serial versions that do not change with the time zone. A log4j
 * appender on Console's logger collects each rendered message in PRINTED, and the tests check what
 * was logged by prefix through printed(). answer() puts a scripted reader into Console, so the
 * questions the starter asks read prepared lines. Each table runs as a FutureTask on a thread of
 * its own; clients poll until they connect, then poll until the table drops them.
 */
package dalrenex;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dalrenex.control.maumau.Game;
import dalrenex.model.maumau.Card;
import dalrenex.model.maumau.MauMauException;
import dalrenex.remote.maumau.GameServerException;
import dalrenex.remote.maumau.GameServer;
import dalrenex.remote.maumau.PlayerClient;
import dalrenex.remote.maumau.PlayerClientConsole;
import dalrenex.remote.maumau.PlayerClientConsolePuttingAtRandom;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamClass;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StarterTest {

    /** every line the console printed, as it logs them */
    static final List<String> PRINTED = new CopyOnWriteArrayList<String>();

    static {
        // Added once, when the class loads, so every test in this class sees what Console's logger
        // writes.
        Logger.getLogger(Console.class).addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                // Only the message text is kept, with no level or layout, so printed() can match
                // on how a line starts.
                PRINTED.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                // False because append never formats the event.
                return false;
            }
        });
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // These are static fields of Game, so they stay in force for later tests and for any test
        // that does not set them again; the test of logging to a file raises TIME_TO_SLEEP to
        // 1000.
        Game.TIME_TO_SLEEP = 100;
        Game.TIME_TO_MOVE_MILLISEC = 60000;
        // Emptied before each test, so earlier tests' lines do not satisfy the next test's checks.
        PRINTED.clear();
    }

    /** the console reads these lines, then the cycle over and over, or ends with an empty cycle */
    static void answer(String lines, String cycle) throws Exception {
        Reader input = new Reader() {
            int read;

            @Override
            public int read(char[] buffer, int offset, int length) {
                int i = 0;
                // read counts characters handed out over all calls; once past the lines, the
                // position modulo the cycle length picks the cycle character. For example, lines
                // "ab" and cycle "\n" give 'a', 'b', then '\n' forever. The loop stops when the
                // buffer is full, or when the lines are used up and the cycle is empty.
                for (; i < length && (read < lines.length() || !cycle.isEmpty()); i++, read++) {
                    buffer[offset + i] = read < lines.length() ? lines.charAt(read)
                            : cycle.charAt((read - lines.length()) % cycle.length());
                }
                // A return of -1 when nothing was copied marks the end of input, which only
                // happens with an empty cycle; with any other cycle, input never ends.
                return i > 0 ? i : -1;
            }

            @Override
            public void close() {
            }
        };
        // Console's private field "in" is set by reflection on the object getConsole returns, so a
        // later answer() call replaces the script again.
        Field in = Console.class.getDeclaredField("in");
        in.setAccessible(true);
        in.set(Console.getConsole(), new BufferedReader(input));
    }

    static int freePort() throws IOException {
        // Port 0 lets the system choose a free port; the socket closes before the number is
        // returned, so the table can bind to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static FutureTask<Boolean> start(Callable<Boolean> table) {
        // A failure inside the callable comes out of get() as an ExecutionException, and the
        // second half of the console test depends on that.
        FutureTask<Boolean> task = new FutureTask<Boolean>(table);
        new Thread(task).start();
        return task;
    }

    /** starts the program as it asks on the console */
    static FutureTask<Boolean> startMain() {
        return start(() -> {
            // main returns nothing, so the callable returns true just to fit Callable<Boolean>.
            Starter.main(new String[0]);
            return true;
        });
    }

    /** connects the player as soon as the table at the port is up */
    static PlayerClient connected(PlayerClient player, int port) throws InterruptedException {
        // connect is tried before the count is checked, so a success stops the loop without a
        // sleep; at most 151 tries with 150 pauses of 200 ms, about 30 seconds, before the assert
        // fails.
        for (int tries = 0; !player.connect(GameServer.DEFAULT_GAME_NAME, "localhost", port) && tries < 150; tries++) {
            Thread.sleep(200);
        }
        assertTrue(player.isConnected());
        return player;
    }

    /** waits for the table to close each player's connection */
    static void awaitDone(PlayerClient... players) throws InterruptedException {
        for (PlayerClient player : players) {
            // Up to 300 polls of 200 ms, about a minute, for each player in turn.
            for (int tries = 0; player.isConnected() && tries < 300; tries++) {
                Thread.sleep(200);
            }
            assertFalse(player.getName() + " is still connected", player.isConnected());
        }
    }

    static int openFiles() {
        // Counts the entries of /proc/self/fd, which are this JVM's open file descriptors, sockets
        // included; this works only where /proc exists, as on Linux.
        return new File("/proc/self/fd").list().length;
    }

    static boolean printed(String start) {
        return PRINTED.stream().anyMatch(line -> line.startsWith(start));
    }

    @Test
    public void argumentsMatchWholeKeysIgnoringCaseAndNumbersMustParse() {
        // Keys match whatever their case ("--PORT" for "--port"), and the value is trimmed: " 7 "
        // gives "7".
        assertEquals("7", Starter.getSuccessorString(new String[] {"--PORT", " 7 "}, "--port"));
        assertNull("a key given last has no value",
                Starter.getSuccessorString(new String[] {"--tableName", "x", "--port"}, "--port"));
        // A value that is not a number gives null and logs the message checked on the next line.
        assertNull(Starter.getIntSucceeding(new String[] {"--port", "abc"}, "--port"));
        assertTrue(printed("Failed to parse \"abc'"));
        assertTrue(Starter.containsKey(new String[] {"--STARTSERVER"}, "--startServer"));
        // "--port=5" is one argument that is not the key itself, so the key counts as absent.
        assertFalse(Starter.containsKey(new String[] {"--port=5"}, "--port"));
    }

    @Test
    public void aTableAskedOnTheConsoleHostsAMatchOfTwoBots() throws Exception {
        int port = freePort();
        // The answers go to the starter's questions in order; the invalid "x" is asked again, and
        // the line at 171 shows that the "n" after it allowed Jack on Jack. Any further question
        // reads the endless empty lines.
        answer("n\ns\n2\n\nx\nn\n\n20\n\n\n" + port + "\n\n", "\n");
        FutureTask<Boolean> table = startMain();
        PlayerClient first = connected(new PlayerClientConsolePuttingAtRandom(), port);
        PlayerClient second = connected(new PlayerClientConsolePuttingAtRandom(), port);
        // No assert on the result, because the callable from startMain always returns true.
        table.get(120, SECONDS);

        assertTrue("x was asked again, n allows Jack on Jack", printed("Jack on Jack OK       : true"));
        assertTrue(printed("MauMau is done after 1 matche(s)"));
        awaitDone(first, second);

        // Input that ends at once, so the next start's first read from the console fails and get()
        // reports it as an ExecutionException caused by NoSuchElementException.
        answer("", "");
        try {
            startMain().get(10, SECONDS);
            fail("input that has ended is not read on");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof NoSuchElementException);
        }
    }

    @Test
    public void aTableFromArgumentsPlaysTwoBotsAndRefusesOtherConnections() throws Exception {
        int port = freePort();
        // Before the table starts, a connect fails instead of hanging.
        assertFalse("nothing listens", new PlayerClientConsolePuttingAtRandom().connect("MauMau", "localhost", port));
        FutureTask<Boolean> table = start(() -> Starter.straightServerStart(
                new String[] {"--startServer", "--port", "" + port, "--matchPoints", "20"}));
        PlayerClient first = connected(new PlayerClientConsolePuttingAtRandom(), port);
        assertFalse("wrong table", new PlayerClientConsolePuttingAtRandom().connect("Other", "localhost", port));
        PlayerClient second = connected(new PlayerClientConsolePuttingAtRandom(), port);
        // The descriptor count is taken once two players hold their connections, so the refused
        // third attempt can be checked as given back.
        int open = openFiles();
        assertFalse("table is full", new PlayerClientConsolePuttingAtRandom().connect("MauMau", "localhost", port));
        // Polls up to 50 times with 100 ms between, because the refused socket may be closed a
        // little later.
        for (int tries = 0; openFiles() > open && tries < 50; tries++) {
            Thread.sleep(100);
        }
        assertTrue("the refused connection is closed", openFiles() <= open);

        // straightServerStart returns true once the match has been played.
        assertTrue(table.get(120, SECONDS));
        awaitDone(first, second);
        assertTrue(printed("match is done") || printed("congratulations"));
    }

    @Test
    public void whatTravelsBetweenTableAndPlayersKeepsItsVersionInEveryTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            assertEquals(versionsIn("UTC"), versionsIn("Asia/Tokyo"));
        } finally {
            // The default zone is JVM-wide, so it is put back even when the assert fails.
            TimeZone.setDefault(zone);
        }
    }

    /** the serial versions of what is sent, with its classes loaded anew in the time zone */
    static List<Long> versionsIn(String zone) throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        // With a null parent, the loader sees only bootstrap classes and the two code locations,
        // the project's classes and log4j, so the classes below load anew rather than coming from
        // the test's own loader.
        ClassLoader loader = new URLClassLoader(new URL[] {location(Card.class), location(Logger.class)}, null);
        List<Long> versions = new ArrayList<Long>();
        for (Class<?> sent : new Class<?>[] {Card.class, MauMauException.class, GameServerException.class}) {
            // Initializing true runs the static initializers under the zone just set before the
            // serial version is read.
            versions.add(ObjectStreamClass.lookup(Class.forName(sent.getName(), true, loader)).getSerialVersionUID());
        }
        return versions;
    }

    static URL location(Class<?> type) {
        // The jar or directory the class was loaded from.
        return type.getProtectionDomain().getCodeSource().getLocation();
    }

    @Test
    public void aTableHostsSeveralMatchesInARowOnTheSamePort() throws Exception {
        int port = freePort();
        FutureTask<Boolean> table = start(() -> Starter.straightServerStart(
                new String[] {"--startServer", "--port", "" + port, "--matchPoints", "20", "--matchCount", "2", "--gC"}));
        for (int match = 0; match < 2; match++) {
            PlayerClient first = connected(new PlayerClientConsolePuttingAtRandom(), port);
            PlayerClient second = connected(new PlayerClientConsolePuttingAtRandom(), port);
            awaitDone(first, second);
        }

        assertTrue(table.get(120, SECONDS));
        assertTrue(printed("MauMau:" + port + " finished match #1"));
    }

    @Test
    public void aHumanPlayerAnswersAtTheConsoleAndIsAskedAgainForARejectedCard() throws Exception {
        int port = freePort();
        // The human's console answers cycle through 0, 1, 2, 3 and 99 without end, so at least one
        // card put does not fit and is rejected, while later answers let the game go on.
        answer("", "0\n1\n2\n3\n99\n");
        FutureTask<Boolean> table = start(() -> Starter.runServer(2, 0, true, true, 50, true, "MauMau", port, 1, false));
        PlayerClient human = connected(new PlayerClientConsole("Human"), port);
        // Logged once the first player has subscribed, while the table still waits for the second.
        assertTrue(printed("waiting for 1 more player(s) subscribing to MauMau"));
        PlayerClient bot = connected(new PlayerClientConsolePuttingAtRandom(), port);

        assertTrue(table.get(120, SECONDS));
        awaitDone(human, bot);
        assertTrue(printed("Human make your move"));
        assertTrue(printed("your card has been rejected"));
    }

    @Test
    public void aPlayerAtTheTablesConsolePlaysARemoteBot() throws Exception {
        int port = freePort();
        // Unlike the two-bot table, the answers here leave a player at the table's own console,
        // named after the user and given id 0, so one remote bot is enough.
        answer("n\ns\n2\n1\n\n\n20\n\n\n" + port + "\n\n", "0\n1\n2\n3\n99\n");
        FutureTask<Boolean> table = startMain();
        PlayerClient bot = connected(new PlayerClientConsolePuttingAtRandom(), port);
        table.get(120, SECONDS);

        assertTrue(printed("Player " + System.getProperty("user.name") + " #0 make your move"));
        assertTrue(printed("MauMau is done after 1 matche(s)"));
        awaitDone(bot);
    }

    @Test
    public void aTableLogsToTheGivenFileAndFailsOnATakenPort() throws Exception {
        Game.TIME_TO_SLEEP = 1000; // runServer gives the table this long to come up
        File log = folder.newFile("table.log");
        File properties = folder.newFile("log4j.properties");
        // Points the root logger at a FileAppender that writes to the temporary table.log.
        Files.write(properties.toPath(), ("log4j.rootLogger=INFO, file\n"
                + "log4j.appender.file=org.apache.log4j.FileAppender\n"
                + "log4j.appender.file.File=" + log.getPath() + "\n"
                + "log4j.appender.file.layout=org.apache.log4j.SimpleLayout\n").getBytes());
        // Holding the port open makes the table's bind fail, so straightServerStart returns false.
        try (ServerSocket taken = new ServerSocket(0)) {
            assertFalse(Starter.straightServerStart(new String[] {"--startServer",
                "--log4jProperties", properties.getPath(), "--port", "" + taken.getLocalPort()}));
        } finally {
            // Removing the appender stops later tests from writing to a file that TemporaryFolder
            // deletes.
            Logger.getRootLogger().removeAppender("file");
        }
        String logged = new String(Files.readAllBytes(log.toPath()));
        assertTrue(logged, logged.contains("failed to bind MauMau to port"));
    }
}
