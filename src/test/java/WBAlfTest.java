/*
 * Starts the compiled engine from target/classes as a separate Java process in a temporary folder,
 * writes its settings.ini, pipes in a whole script of protocol commands and checks everything it
 * printed. run and THINKING are shared with BookTest; engine appends quit so that every script
 * ends the process, and reply picks out the first move line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the built engine as a child process, as a GUI does. */
public class WBAlfTest {

    /**
     * A line that begins with four whole numbers, the second possibly negative, as xboard thinking
     * output is printed: ply, score, time and nodes.
     */
    static final Pattern THINKING = Pattern.compile("(?m)^\\d+ -?\\d+ \\d+ \\d+ ");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Runs the engine in dir with the given settings.ini, typing input; returns all it printed. */
    static String run(File dir, String settings, String input, String... args) throws Exception {
        // The engine runs in dir, so this file is the settings.ini it finds in its working folder.
        Files.writeString(new File(dir, "settings.ini").toPath(), settings);
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                new File("target/classes").getAbsolutePath(), "WBAlf"));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into the output, so error messages appear in failed assertions
        // and cannot fill a second pipe unread.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        p.getOutputStream().write(input.getBytes());
        // Closing standard input marks the end of the script for the engine.
        p.getOutputStream().close();
        // readAllBytes returns only when the engine closes its output, normally on exit, so the
        // text is complete.
        String output = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return output;
    }

    String engine(String settings, String input, String... args) throws Exception {
        // Without quit the engine would keep waiting for input after the script and run would not
        // return.
        return run(folder.getRoot(), settings, input + "quit\n", args);
    }

    static String reply(String output) {
        // (?m) lets ^ and $ match at each line; the first move line wins, and the test fails,
        // showing the output, if none exists.
        Matcher m = Pattern.compile("(?m)^move (\\S+)$").matcher(output);
        assertTrue(output, m.find());
        return m.group(1);
    }

    @Test
    public void answersTheHandshake() throws Exception {
        String out = engine("useBook=false\n", "xboard\nprotover 2\nping 7\n");
        assertTrue(out, out.contains("feature myname=\"Alf v1.09\"") && out.contains("done=1\n"));
        assertTrue(out, out.contains("pong 7\n"));
    }

    @Test
    public void playsBlackAfterNew() throws Exception {
        String out = engine("useBook=false\n", "new\ntime 300\notim 300\ne2e4\n");
        ChessBoard board = new ChessBoard();
        ChessBoardTest.play(board, "e2e4");
        assertTrue(out, ChessBoardTest.play(board, reply(out)));
    }

    @Test
    public void findsMateAndClaimsIt() throws Exception {
        // force lets f3, e5 and g4 be entered without replies; go then makes the engine move for
        // Black, and Qh4 mates.
        String out = engine("useBook=false\n", "new\nforce\nf2f3\ne7e5\ng2g4\ntime 300\notim 300\ngo\n");
        assertEquals("d8h4", reply(out));
        assertTrue(out, out.contains("0-1 {Black mates}\n"));
    }

    @Test
    public void claimsDrawOnTheThirdRepetitionOnly() throws Exception {
        String out = engine("useBook=false\n", "new\nforce\ng1f3\ng8f6\nf3g1\nf6g8\ng1f3\ng8f6\nf3g1\nf6g8\n");
        // The start position occurs for the third time after the eighth move. endsWith means no
        // claim appears among the echoed moves and nothing follows it.
        assertTrue(out, out.endsWith("\ng1f3\ng8f6\nf3g1\nf6g8\ng1f3\ng8f6\nf3g1\nf6g8\n1/2-1/2 {Draw by repetition}\n"));
    }

    @Test
    public void rejectsAnIllegalMove() throws Exception {
        String out = engine("useBook=false\n", "new\nst 30\ne2e5\n");
        // st 30 gets the same message as a move, and so does e2e5, which is illegal.
        assertTrue(out, out.contains("wrong move or unknown command: st 30\n"));
        assertTrue(out, out.contains("wrong move or unknown command: e2e5\n"));
    }

    @Test
    public void sendsAPromotionInLowerCase() throws Exception {
        // Black's a-pawn takes on b4 and then on a2 while White's knight shuffles; capturing the
        // knight back on b1 with a queen must be written "a2b1q".
        String out = engine("useBook=false\n", "new\nforce\nb2b4\na7a5\ng1f3\na5b4\nf3g1\nb4b3\ng1f3\nb3a2\nf3g1\n"
                + "time 300\notim 300\ngo\n");
        assertEquals("a2b1q", reply(out));
    }

    @Test
    public void seeksGamesOnIcs() throws Exception {
        String out = engine("useBook=false\n", "new\n", "-ics");
        assertTrue(out, out.contains("tellics resume\ntellics seek 1 1 r 1800-9999\n"));
    }

    @Test
    public void resignsForItsOwnColour() throws Exception {
        String clock = "time 300\notim 300\n";
        // White wins Black's queen on g5, and the engine plays Black from go onward; the pattern
        // below requires it to make a move and then resign as Black as the very last output.
        String out = engine("useBook=false\nresign=true\nresignVal=3\n", "xboard\nnew\nforce\ne2e4\ne7e5\nd1h5\nd8g5\nh5g5\n"
                + clock + "go\n" + clock + "g5e3\n" + clock + "b1c3\n");
        assertTrue(out, Pattern.compile("\nmove \\w+\n1-0 \\{Black resigns}\n$").matcher(out).find());
    }

    @Test
    public void readsSettingsFromTheWorkingFolder() throws Exception {
        String out = engine("useBook=false\npostThinking=false\n", "new\ntime 300\notim 300\ne2e4\n");
        reply(out);
        // postThinking=false, read from the working folder, suppresses every thinking line.
        assertFalse(out, THINKING.matcher(out).find());
    }
}
