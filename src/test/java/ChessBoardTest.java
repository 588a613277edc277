import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChessBoardTest {

    /** Plays a move given in coordinates, e.g. "e7e8q", if it is legal; as WBAlf reads moves. */
    static boolean play(ChessBoard board, String move) {
        int[] moves = new int[300];
        int count = board.generateAllMoves(moves);
        for (int i = 0; i < count; i++)
            if (("" + (char) ('a' + MoveCode.getSourceFile(moves[i]) - 2) + (MoveCode.getSourceRank(moves[i]) - 1)
                    + (char) ('a' + MoveCode.getTargetFile(moves[i]) - 2) + (MoveCode.getTargetRank(moves[i]) - 1)
                    + (MoveCode.hasPromotion(moves[i]) ? MoveCode.pieceLetters[MoveCode.getPromotion(moves[i])] : ""))
                    .equalsIgnoreCase(move)) {
                board.makeMove(moves[i]);
                return true;
            }
        return false;
    }

    private static long perft(ChessBoard board, int depth) {
        if (depth == 0)
            return 1;
        int[] moves = new int[300];
        int count = board.generateAllMoves(moves);
        long total = 0;
        for (int i = 0; i < count; i++) {
            board.makeMove(moves[i]);
            total += perft(board, depth - 1);
            board.unmakeMove();
        }
        return total;
    }

    @Test
    public void countsLegalMoveSequencesFromTheStart() {
        ChessBoard board = new ChessBoard();
        assertEquals(197281, perft(board, 4));
    }

    /** e5f6 is taken only en passant, g7h8q only as a promotion, e8c8 and e1g1 only as castles. */
    @Test
    public void incrementalHashesMatchRecomputedOnesThroughCastlingEnPassantAndPromotion() {
        ChessBoard board = new ChessBoard();
        String[] game = {"e2e4", "d7d5", "e4e5", "f7f5", "e5f6", "b8c6", "f6g7", "c8f5", "g7h8q", "d8d6",
                "g1f3", "e8c8", "f1e2", "c8b8", "e1g1"};
        for (String move : game) {
            assertTrue(move, play(board, move));
            assertEquals(move, TranspositionTable.computeHash(board, board.whiteToMove), board.getHash());
            assertEquals(move, TranspositionTable.computeMaskedHash(board), board.getAltHash());
        }
    }
}
