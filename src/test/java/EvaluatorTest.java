import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Static evaluation rules, on positions built with ChessBoardTest.position. */
public class EvaluatorTest {

    /** Evaluates for the side to move, with a full window as at the root. */
    static float evaluate(ChessBoard board) {
        new Evaluator().setBoard(board);
        ChessSearch.evalBias = 0;
        return Evaluator.evaluate(-Float.MAX_VALUE, Float.MAX_VALUE);
    }

    private static void assertSymmetric(String... ranks) throws Exception {
        assertEquals(String.join("\n", ranks), evaluate(ChessBoardTest.position(true, ranks)),
                evaluate(ChessBoardTest.mirror(true, ranks)), 0.002);
    }

    /** A position with White to move and its mirror image with Black to move are worth the same to the side to move. */
    @Test
    public void scoresAPositionAndItsMirrorImageAlike() throws Exception {
        // pawn ending: the king one row behind the enemy passed pawn catches it with the move
        assertSymmetric("K.......", "........", "........", "....k...", "...P....", "........", "........", "........");
        // pawn ending: both passed pawns run, two steps each, so the race is even
        assertSymmetric(".......K", "........", ".p......", "........", "........", "......P.", "........", "k.......");
        // middlegame: both kings without a pawn shield and attacked by the enemy queen
        assertSymmetric("...R..K.", "PP......", "........", ".......q", ".......Q", "........", "pp......", "...r..k.");
        // corner rooks without castling rights, with free squares beside them
        assertSymmetric("..K....R", ".......P", "........", "........", "........", "........", ".......p", "..k....r");
    }

    /** White's b5 has a black pawn behind it on a4 and one still ahead of it on a7. */
    @Test
    public void aPawnIsPassedOnlyWithNoEnemyPawnAheadOnTheNextFiles() throws Exception {
        String[] ranks = {"......K.", "P.......", "........", ".p......", "P.......", "........", "........", "......k."};
        new PawnStructure().analyze(ChessBoardTest.position(true, ranks));
        assertFalse(PawnStructure.passedOwn[1]);
        new PawnStructure().analyze(ChessBoardTest.mirror(true, ranks));
        assertFalse(PawnStructure.passedOpp[1]);
    }

    /** The error recorded for the lazy margins is the full score less the estimate, material included. */
    @Test
    public void recordsTheDifferenceOfTheFullScoreAndTheEstimate() throws Exception {
        evaluate(ChessBoardTest.position(false, "RNB.KBNR", "PPPPPPPP", "........", "........", "........",
                "........", "pppppppp", "rnbqkbnr"));
        int[] counts = Evaluator.scoreDistribution.counts;
        int nearZero = 0; // bins 10 to 19 hold -1 to 1
        for (int i = 10; i < 20; i++)
            nearZero += counts[i];
        assertEquals(1, nearZero);
    }

    @Test
    public void countsAValueInTheBinThatHoldsIt() {
        Histogram histogram = new Histogram(-2f, 2f, 5);
        histogram.add(1.9f);
        histogram.add(2f);
        assertEquals(2, histogram.counts[4]);
    }
}
