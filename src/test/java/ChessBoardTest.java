/*
 * Checks ChessBoard move generation and incremental hashing, and holds helpers that other test
 * classes reuse: play applies a move given in coordinates, while position and mirror build boards
 * from text rows. perft counts move sequences by making and unmaking every generated move, so it
 * relies on unmakeMove restoring the board exactly. position uses reflection to reach the private
 * pieceValue, updateAttacks and altHashHistory and rebuilds the state that normally comes from the
 * constructor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
        // Nothing matched, so the board is left unchanged.
        return false;
    }

    /**
     * A position from the rows ChessBoard.toString prints, rank 8 first (white in lower case),
     * with no castling rights; attack tables, material and hashes are built as the constructor
     * builds them.
     */
    static ChessBoard position(boolean whiteToMove, String... ranks) throws Exception {
        ChessBoard board = new ChessBoard();
        Method value = ChessBoard.class.getDeclaredMethod("pieceValue", int.class);
        Method attacks = ChessBoard.class.getDeclaredMethod("updateAttacks", int.class);
        Field altHashes = ChessBoard.class.getDeclaredField("altHashHistory");
        value.setAccessible(true);
        attacks.setAccessible(true);
        altHashes.setAccessible(true);
        // The board starts as the initial position, so both material sums are cleared and rebuilt
        // from the pieces placed below.
        board.whiteMaterial = board.blackMaterial = 0;
        for (int row = 2; row < 10; row++)
            for (int col = 2; col < 10; col++) {
                // ranks[0] is rank 8, which is row 9, and ranks[7] is row 2; column 2 reads the
                // first character of the string.
                int piece = board.board[row][col] = MoveCode.pieceIndex(ranks[9 - row].charAt(col - 2));
                // King squares are recorded for codes 12 and 13, because the attack tables and
                // evaluation read them from fields rather than from the board.
                if (piece == 12) {
                    board.whiteKingRow = row;
                    board.whiteKingCol = col;
                } else if (piece == 13) {
                    board.blackKingRow = row;
                    board.blackKingCol = col;
                }
                if (ChessBoard.isWhitePiece(piece))
                    board.whiteMaterial += (float) value.invoke(null, piece);
                else if (ChessBoard.isBlackPiece(piece))
                    board.blackMaterial += (float) value.invoke(null, piece);
            }
        board.whiteToMove = whiteToMove;
        // Clearing the rights keeps the text position free of castling rights; the start
        // position's rights would otherwise remain.
        board.castleRightA = board.castleRightB = board.castleRightC = board.castleRightD = false;
        // Rebuilds the attack tables from the pieces just placed.
        attacks.invoke(board, 0);
        // Slot 0 of each history gets the hashes of this position, so incremental updates after
        // later moves start from them.
        board.hashHistory[0] = TranspositionTable.computeHash(board, whiteToMove);
        ((long[]) altHashes.get(board))[0] = TranspositionTable.computeMaskedHash(board);
        return board;
    }

    /** The mirror image of position(whiteToMove, ranks): ranks reversed, colours swapped, the other side to move. */
    static ChessBoard mirror(boolean whiteToMove, String... ranks) throws Exception {
        // Row i of the mirror is rank 7 - i with each letter's case swapped; '.' is unchanged. For
        // example, "K......." as rank 8 becomes "k......." as rank 1.
        String[] mirrored = new String[8];
        for (int i = 0; i < 8; i++) {
            StringBuilder rank = new StringBuilder();
            for (char c : ranks[7 - i].toCharArray())
                rank.append(Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c));
            mirrored[i] = rank.toString();
        }
        return position(!whiteToMove, mirrored);
    }

    private static long perft(ChessBoard board, int depth) {
        // At depth 0 the current position counts as one leaf.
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
        // 197281 is the well-known perft count for depth 4 from the initial chess position.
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
            // Read after the move, so the side-to-move key is checked as well.
            assertEquals(move, TranspositionTable.computeHash(board, board.whiteToMove), board.getHash());
            assertEquals(move, TranspositionTable.computeMaskedHash(board), board.getAltHash());
        }
    }
}
