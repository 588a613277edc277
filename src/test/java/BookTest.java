/*
 * Tests the opening-book builder by starting the engine as a child process with -makebook, a PGN
 * file and a book name, typing the answers to its six prompts, then checking the printed move
 * statistics and the .idx and .bin files left in the folder. Each test gets a fresh temporary
 * folder from the rule, so settings.ini and book files never carry over between tests.
 * playsABookMoveWithoutSearching runs the engine twice: first to build the book, then to play from
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** -makebook through the engine process. */
public class BookTest {

    /**
     * Made absolute because WBAlfTest.run starts the engine with the temporary folder as its
     * working directory, where a relative path would not resolve.
     */
    static final String PGN = new File("src/test/resources/games.pgn").getAbsolutePath();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Builds mybook in dir; answers are the six prompts' values. */
    static String makeBook(File dir, String answers) throws Exception {
        return WBAlfTest.run(dir, "useBook=false\n", answers, "-makebook", PGN, "mybook");
    }

    @Test
    public void countsEachGameAsAWinForTheSideThatWonIt() throws Exception {
        // The answers go to the prompts in order; only the fifth and sixth differ between the
        // builds in this class (10 and 20 here, 6 and 20 or 4 and 4 elsewhere).
        String out = makeBook(folder.getRoot(), "-50\n100\n30\n2\n10\n20\n");
        assertTrue(out, out.contains("1. e2-e4 won: 2 lost: 0"));
        assertTrue(out, out.contains("1. d2-d4 won: 2 lost: 0"));
        assertTrue(out, out.contains("..e7-e5 won: 0 lost: 2"));
        assertTrue(out, out.endsWith("writing book...done.\n"));
    }

    /** One first move won by both sides, a comment among the moves, and a one-line draw, which is skipped. */
    @Test(timeout = 20000)
    public void skipsAOneLineDrawAndShowsOnlyTheCandidatesFound() throws Exception {
        String pgn = new File("src/test/resources/e4games.pgn").getAbsolutePath();
        String out = WBAlfTest.run(folder.getRoot(), "useBook=false\n", "-50\n100\n30\n2\n6\n20\n",
                "-makebook", pgn, "mybook");
        assertTrue(out, out.contains("1. e2-e4 won: 2 lost: 2"));
        assertTrue(out, out.endsWith("writing book...done.\n"));
        assertTrue(new File(folder.getRoot(), "mybook.idx").length() > 0);
    }

    @Test
    public void playsABookMoveWithoutSearching() throws Exception {
        makeBook(folder.getRoot(), "-50\n100\n30\n2\n10\n20\n");
        String out = WBAlfTest.run(folder.getRoot(), "useBook=true\nbookFile=mybook\n",
                "new\ntime 300\notim 300\ngo\nquit\n");
        // The first test shows both e2-e4 and d2-d4 with the same record, so either may be chosen.
        assertTrue(out, out.endsWith("\nmove e2e4\n") || out.endsWith("\nmove d2d4\n"));
        // No line shaped like thinking output was printed, so the move was answered without a
        // search.
        assertFalse(out, WBAlfTest.THINKING.matcher(out).find());
    }

    @Test
    public void rebuildingUnderTheSameNameLeavesNoOldTail() throws Exception {
        File fresh = folder.newFolder();
        makeBook(folder.getRoot(), "-50\n100\n30\n2\n10\n20\n");
        long longer = new File(folder.getRoot(), "mybook.idx").length();
        // A second build into the same folder with smaller last answers, compared below with the
        // same build into an empty folder; equal sizes mean the shorter book left no bytes of the
        // longer one behind.
        makeBook(folder.getRoot(), "-50\n100\n30\n2\n4\n4\n");
        makeBook(fresh, "-50\n100\n30\n2\n4\n4\n");
        for (String name : new String[] {"mybook.idx", "mybook.bin"})
            assertEquals(name, new File(fresh, name).length(), new File(folder.getRoot(), name).length());
        // Guards the comparison: if the rebuilt book were not shorter, equal sizes would show
        // nothing.
        assertTrue(new File(fresh, "mybook.idx").length() < longer);
    }
}
