import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The ranking client against the stand-in server, with MainMIDlet started as the README starts
 * it: on the emulator's own class loader, which hands the game's "".getClass().getResourceAsStream
 * the MIDlet's resources (/hgs_resources.bin names the descriptor attributes), and with a
 * descriptor pointing at the server. The game's classes are then the emulator's, not the test's,
 * so the test reaches them by reflection.
 */
public class RankingTest {

    /** Through a method handle: reflection's generated accessors cannot load in the emulator's loader. */
    private static Object call(Object target, String name, Object... args) throws Throwable {
        for (Method method : target.getClass().getMethods()) {
            // The first public method with this name wins: overloads are not told apart, so only
            // call names that have one public method.
            if (method.getName().equals(name)) return MethodHandles.publicLookup().unreflect(method).bindTo(target).invokeWithArguments(args);
        }
        throw new NoSuchMethodException(name);
    }

    private static void await(Object table, String name, Object value) throws Throwable {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 10 ms for up to 20 s. A call that throws ends the wait and the test at once.
        while (!value.equals(call(table, name))) {
            if (System.currentTimeMillis() > end) fail(name + " is not " + value);
            Thread.sleep(10);
        }
    }

    /** A new table on race 5 (track_2_2), the one the MIDlet hands the answers to. */
    private static Object table(ClassLoader game) throws Throwable {
        Object table = game.loadClass("HighscoreTable").newInstance();
        // Setting the static field drops the earlier table, so later answers reach only the newest
        // one.
        game.loadClass("Format").getField("highscores").set(null, table);
        call(table, "setTrack", 4);
        return table;
    }

    /**
     * The timeout covers starting the emulator (up to 20 s) plus several 20 s waits.
     */
    @Test(timeout = 120000)
    public void twoTimesSentOnARaceComeBackInOrderAndAFetchWithNoServerFails() throws Throwable {
        RankingServer server = new RankingServer();
        // Port 0 takes a free port. getPort gives the real one, which goes into the descriptor's
        // Ranking-URL.
        server.start(0);
        File jad = new File("target/ranking-test.jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Kart 3D,,MainMIDlet\nMIDlet-Name: Kart 3D\nMIDlet-Vendor: Kart 3D\nMIDlet-Version: 1.0\n"
                + "Ranking-URL: http://127.0.0.1:" + server.getPort() + "/\nRanking-Game-Id: TEST\n");
        out.close();
        Phone.start("MainMIDlet", "--propertiesjad", jad.getPath());
        Phone.waitFor("MIDlet", 20000, () -> MIDletBridge.getCurrentMIDlet() != null);
        ClassLoader game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();

        Object table = table(game);
        call(table, "setNick", "ann");
        call(table, "sendTime", 61000);
        // Each send waits for its answer, so the two requests never overlap on the server.
        await(table, "isSubmitted", true);
        // The padded nick has to come back as "bob" in the fetch below.
        call(table, "setNick", " bob ");
        call(table, "sendTime", 65000);
        await(table, "isSubmitted", true);
        // 65000 ms is slower than 61000 ms, so bob ranks second.
        assertEquals(2, call(table, "getPosition", 4));

        table = table(game);
        call(table, "fetchScores");
        await(table, "isSubmitted", true);
        String[][] rows = (String[][]) call(table, "getScores", 4);
        // 61000 ms reads "1:01:00" and 65000 ms reads "1:05:00".
        assertArrayEquals(new String[] {"ann", "1:01:00"}, rows[0]);
        assertArrayEquals(new String[] {"bob", "1:05:00"}, rows[1]);
        // Rows the server did not fill read "none".
        assertEquals("none", rows[2][0]);

        table = table(game); // a fetch from rank 2 on: bob alone
        call(game.loadClass("ScoreClient").newInstance(), "fetchScores", "track_2_2", 0, 2, 5, "");
        await(table, "isSubmitted", true);
        rows = (String[][]) call(table, "getScores", 4);
        assertArrayEquals(new String[] {"bob", "1:05:00"}, rows[0]);
        assertEquals("none", rows[1][0]);

        // With no server, the fetch ends in getFailure 1, not in isSubmitted.
        server.stop();
        call(table, "fetchScores");
        await(table, "getFailure", 1);
    }
}
