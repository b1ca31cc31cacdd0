/*
 * Exercises the leaderboard requests that LeaderboardClient makes: registration, score submission,
 * the top list and the rank window. They run over HTTP against a LeaderboardServer on a local port
 * that the JAD is rewritten to name. The MIDlet starts once; a new server is started on that port
 * before each test and stopped after it. Requests are handled as the game's screens do: the
 * matching handler runs and the status is read until it leaves -1 and -100. Status 0 means
 * success; 25, 5 and -2 are the answers the tests expect for a missing or unknown player, a taken
 * name and a server that is down. One test drives HttpFetcher directly against its own slow HTTP
 * server.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import javax.microedition.rms.RecordStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The online leaderboard's requests through LeaderboardClient as GameCanvas's online screens make them, against the server stand-in. */
public class LeaderboardTest {
    private static int port;
    private LeaderboardServer server;

    /** Runs the MIDlet with a JAD whose XPlayerURL points at a free local port. */
    @BeforeClass
    public static void startPhone() throws Exception {
        // Port 0 lets the system pick a free port. The server is stopped at once so each test's
        // server can bind that same number.
        LeaderboardServer free = LeaderboardServer.start(0);
        port = free.port();
        free.stop();
        File jad = File.createTempFile("leaderboard", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(new File("GloftCAOF.jad").toPath()), "UTF-8");
        // Only a temporary copy of the JAD changes, with the default address replaced; it is
        // deleted when the JVM exits.
        Files.write(jad.toPath(), text.replace("127.0.0.1:8765", "127.0.0.1:" + port).getBytes("UTF-8"));
        Phone.start(jad.getPath());
    }

    @Before
    public void startServer() throws Exception {
        server = LeaderboardServer.start(port);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A client with a uuid of its own: the client keeps its uuid in the record store "UUID". */
    private static LeaderboardClient player() throws Exception {
        try {
            // Deleting the store forces a new uuid; when no store exists yet, the exception is
            // ignored.
            RecordStore.deleteRecordStore("UUID");
        } catch (Exception e) {
        }
        Thread.sleep(5);
        return new LeaderboardClient(GloftCAOF.instance);
    }

    /** As the screens poll: the handler, then the status, until the request is done (-100: done, not yet read). */
    private static int poll(LeaderboardClient client, Runnable handler) throws Exception {
        // Polls every 10 ms for up to 10 s, running the handler before each status read. On
        // timeout the last -1 or -100 is returned. The connection is reset in every case so the
        // next request starts clean.
        long end = System.currentTimeMillis() + 10000;
        int status;
        do {
            Thread.sleep(10);
            handler.run();
            status = client.getStatus();
        } while ((status == -1 || status == -100) && System.currentTimeMillis() < end);
        client.resetConnection();
        return status;
    }

    private static int register(LeaderboardClient client, String name) throws Exception {
        client.setPlayerName(name);
        client.registerPlayer(null);
        return poll(client, client::handleRegistrationResponse);
    }

    private static LeaderboardClient registered(String name) throws Exception {
        LeaderboardClient client = player();
        assertEquals(0, register(client, name));
        return client;
    }

    /** Sends a score of type 1 (level -1: none) and answers the status; the rank is in ownRank. */
    private static int score(LeaderboardClient client, int score, int level) throws Exception {
        // Score type 1 is fixed here; only the score and the level vary.
        client.reportNativeScore(score, level, 1);
        return poll(client, client::parseRankResponse);
    }

    @Test
    public void registersANameAndAsksForAnotherWhenThereIsNoneOrItIsTaken() throws Exception {
        LeaderboardClient ann = player();
        // An empty name gives 25 and leaves the client not loaded.
        assertEquals(25, register(ann, ""));
        assertFalse(ann.loaded);
        assertEquals(0, register(ann, "Ann"));
        assertTrue(ann.loaded);
        assertEquals("Ann", ann.playerName);
        LeaderboardClient other = player();
        // A second uuid asking for a taken name gets 5. Its playerName becomes the suggested
        // "Ann1", and it stays not loaded.
        assertEquals(5, register(other, "Ann"));
        assertEquals("Ann1", other.playerName);
        assertFalse(other.loaded);
    }

    @Test
    public void aReturningPlayerGetsItsNameBackAndMayResendIt() throws Exception {
        registered("Bea");
        // No store is deleted, so this client reuses the uuid: an empty name brings back "Bea"
        // with status 0.
        LeaderboardClient again = new LeaderboardClient(GloftCAOF.instance);
        assertEquals(0, register(again, ""));
        assertEquals("Bea", again.playerName);
        assertEquals(0, register(again, "Bea"));
        assertTrue(again.loaded);
    }

    @Test
    public void submitsAScoreAndReadsThePlayersRank() throws Exception {
        LeaderboardClient cy = registered("Cy");
        LeaderboardClient di = registered("Di");
        // Ranks follow descending score: 700 is first and 500 second.
        assertEquals(0, score(cy, 700, 0));
        assertEquals(1, cy.ownRank);
        assertEquals(0, score(di, 500, 0));
        assertEquals(2, di.ownRank);
    }

    @Test
    public void keepsEachPlayersBestPerLevelAndRefusesAnUnknownPlayer() throws Exception {
        LeaderboardClient cy = registered("Cy");
        LeaderboardClient di = registered("Di");
        score(cy, 700, 0);
        score(di, 800, 0);
        assertEquals(1, di.ownRank);
        // Only the best score per player and level is kept: 100 after 800 leaves Di first.
        assertEquals(0, score(di, 100, 0));
        assertEquals(1, di.ownRank);
        // Level 1 and level -1 are ranked apart from level 0, so Cy's lone entry in each is rank
        // 1.
        assertEquals(0, score(cy, 50, 1));
        assertEquals(1, cy.ownRank);
        assertEquals(0, score(cy, 10, -1));
        assertEquals(1, cy.ownRank);
        LeaderboardClient stranger = player();
        // An unregistered uuid is refused with 25, and ownRank is -666666.
        assertEquals(25, score(stranger, 900, 0));
        assertEquals(-666666, stranger.ownRank);
    }

    @Test
    public void readsTheTopListAndTheRanksAroundThePlayer() throws Exception {
        String[] names = {"Ed", "Flo", "Gus", "Hal"};
        LeaderboardClient client = null;
        for (int i = 0; i < names.length; i++) {
            client = registered(names[i]);
            // Scores 900, 700, 500 and 300; the last client, Hal, is the one that asks.
            score(client, 900 - 200 * i, 0);
        }
        client.requestNativeTopN(0, 3, 1, 2);
        assertEquals(0, poll(client, client::handleNativeTopNResponse));
        assertEquals(3, client.getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], client.getName(i));
            assertEquals(900 - 200 * i, client.getScore(i));
            assertEquals(i + 1, client.getRank(i));
            assertArrayEquals(new int[] {0, 1}, client.getExtras(i));
        }
        // Hal is outside the three rows returned, but its own rank and score still come back with
        // the top list.
        assertEquals(4, client.localRank);
        assertEquals(300, client.localScore);
        assertArrayEquals(new int[] {0, 1}, client.responseData);

        // A window of 10 around Hal returns all four entries, Hal fourth.
        client.requestNativeRankAround(0, 10, 1, 2);
        assertEquals(0, poll(client, client::handleRankAroundResponse));
        assertEquals(4, client.getCount());
        assertEquals("Hal", client.getName(3));
        assertEquals(4, client.getRank(3));
    }

    @Test
    public void theTopListOfAPlayerWithNoEntryAndAWindowAroundAPlayerInTheMiddle() throws Exception {
        LeaderboardClient middle = null;
        for (int i = 0; i < 5; i++) {
            LeaderboardClient client = registered("P" + i);
            score(client, 100 - i, 0);
            if (i == 2) {
                middle = client;
            }
        }
        // Scores run 100 down to 96, so P2 is third. A window of 3 around it holds P1, P2 and P3,
        // with ranks 2 to 4.
        middle.requestNativeRankAround(0, 3, 1, 2);
        assertEquals(0, poll(middle, middle::handleRankAroundResponse));
        assertEquals(3, middle.getCount());
        assertEquals("P1", middle.getName(0));
        assertEquals(4, middle.getRank(2));
        LeaderboardClient newcomer = registered("Q");
        newcomer.requestNativeTopN(0, 10, 1, 2);
        assertEquals(0, poll(newcomer, newcomer::handleNativeTopNResponse));
        assertEquals(5, newcomer.getCount());
        // A player with no score gets the whole top list of 5 and a localRank of -666666.
        assertEquals(-666666, newcomer.localRank);
    }

    /** As a screen's back key does: the request under way is closed and the next one sent at once; its answer must not be lost. */
    @Test
    public void aRequestSentRightAfterTheLastWasClosedIsAnswered() throws Exception {
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.setExecutor(Executors.newCachedThreadPool());
        // Echoes the query back, after 300 ms for the first request and 1000 ms for others. The
        // cached pool serves both at once, so the first answer arrives while the second request is
        // pending.
        slow.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            try {
                Thread.sleep(query.startsWith("b=first") ? 300 : 1000);
            } catch (InterruptedException e) {
            }
            byte[] body = query.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        try {
            HttpFetcher fetcher = new HttpFetcher();
            String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
            // The first fetch is closed after 100 ms and the second sent at once. The result must
            // be the second body, sent as parameter b with v=1 added, not the first answer that
            // arrives earlier.
            fetcher.fetch(url, "first");
            Thread.sleep(100);
            fetcher.close();
            fetcher.fetch(url, "second");
            assertTrue(Phone.waitFor(() -> !fetcher.busy, 5000));
            assertFalse(fetcher.failed);
            assertEquals("b=second&v=1", fetcher.result);
        } finally {
            slow.stop(0);
        }
    }

    /** The online screens (game state 20) begin at the leaderboard screen, which makes the client and registers the player. */
    @Test
    public void theOnlineScreensMakeTheClientAndAskANewPlayerForAName() throws Exception {
        Phone.waitState(5);
        // Setting the state directly enters the online screens. Within 10 s the screen id must
        // become 30, which is what this player, with no name yet, is shown.
        GameBase.gameState = 20;
        assertTrue(Phone.waitFor(() -> GameCanvas.screenId == 30, 10000));
    }

    @Test
    public void aRequestToAServerThatIsDownEndsInStatusMinus2() throws Exception {
        LeaderboardClient client = player();
        // With the server stopped before the request, registration ends in -2. stopServer then
        // stops it a second time.
        server.stop();
        assertEquals(-2, register(client, "Ivy"));
    }
}
