import java.util.Random;

/**
 * Hash table of search results indexed by position hash, and the hashing of ChessBoard positions.
 * A hash is the exclusive or of one random key per piece code and square, plus sideKey when black
 * is to move. The keys come from a fixed seed, so they are the same in every run: opening books
 * store these hashes.
 */
public final class TranspositionTable {

    private static long[][][] keys = new long[14][10][10];
    private static long sideKey;

    static {
        Random rand = new Random(1071L);
        for (int piece = 2; piece < 14; piece++)
            for (int row = 2; row < 10; row++)
                for (int col = 2; col < 10; col++)
                    keys[piece][row][col] = rand.nextLong();
        sideKey = rand.nextLong();
    }

    private CacheSlot[] slots;

    public TranspositionTable(int size) {
        slots = new CacheSlot[size];
        for (int i = 0; i < size; i++)
            slots[i] = new CacheSlot();
    }

    private CacheSlot slotOf(long hash) {
        return slots[(int) ((hash >>> 1) % slots.length)];
    }

    // returns the entry stored for exactly this hash, or null
    public final CacheSlot find(long hash) {
        CacheSlot slot = slotOf(hash);
        if (slot.bound == -1 || slot.hashKey != hash)
            return null;
        return slot;
    }

    public final boolean contains(long hash) {
        return find(hash) != null;
    }

    /**
     * An entry of the same search (equal stamp) stored deeper is kept; any other is replaced.
     */
    public final void store(float score, int depth, int move, int bound, int secondMove, long hash, short stamp) {
        CacheSlot slot = slotOf(hash);
        if (slot.bound != -1 && slot.stamp == stamp && slot.depth > depth)
            return;
        slot.store(move, secondMove, score, depth, bound, stamp, hash);
    }

    public final void clear() {
        for (int i = 0; i < slots.length; i++)
            slots[i].bound = -1;
    }

    public static long computeHash(ChessBoard board, boolean whiteToMove) {
        long hash = whiteToMove ? 0 : sideKey;
        for (int row = 2; row < 10; row++)
            for (int col = 2; col < 10; col++)
                if (board.board[row][col] > 0)
                    hash ^= keys[board.board[row][col]][row][col];
        return hash;
    }

    // hash of the pawns alone, the key of the pawn structure cache
    public static long computeMaskedHash(ChessBoard board) {
        long hash = 0;
        for (int row = 2; row < 10; row++)
            for (int col = 2; col < 10; col++)
                if ((board.board[row][col] | 1) == 3)
                    hash ^= keys[board.board[row][col]][row][col];
        return hash;
    }

    /**
     * The hash after move, from the hash before it. Only the move code is read, so the board may
     * stand before or after the move.
     */
    public static long updateHash(ChessBoard board, boolean whiteToMove, int move, long previous) {
        int piece = MoveCode.getPiece(move), fromRow = MoveCode.getSourceRank(move),
                fromCol = MoveCode.getSourceFile(move), toRow = MoveCode.getTargetRank(move),
                toCol = MoveCode.getTargetFile(move);
        long hash = previous ^ sideKey ^ keys[piece][fromRow][fromCol];
        if (MoveCode.isCastleMove(move)) {
            // the rook (8 or 9) moves from the corner to the square the king crossed
            int rook = piece - 4;
            hash ^= keys[piece][toRow][toCol];
            if (toCol == 4)
                hash ^= keys[rook][toRow][2] ^ keys[rook][toRow][5];
            else
                hash ^= keys[rook][toRow][9] ^ keys[rook][toRow][7];
        }
        else if (MoveCode.isEnPassant(move)) // en passant: the pawn taken stands on the source row
            hash ^= keys[piece][toRow][toCol] ^ keys[MoveCode.getExtra(move)][fromRow][toCol];
        else {
            hash ^= keys[MoveCode.hasPromotion(move) ? MoveCode.getPromotion(move) : piece][toRow][toCol];
            if (MoveCode.hasExtra(move))
                hash ^= keys[MoveCode.getExtra(move)][toRow][toCol];
        }
        return hash;
    }

    // null move: the current hash with the other side to move
    public static long updateHash(ChessBoard board, boolean whiteToMove) {
        return board.getHash() ^ sideKey;
    }

    // the pawn hash after a move that moves, captures or promotes a pawn
    public static long updateHashLite(ChessBoard board, int move, long previous) {
        int piece = MoveCode.getPiece(move), extra = MoveCode.getExtra(move),
                toRow = MoveCode.getTargetRank(move), toCol = MoveCode.getTargetFile(move);
        long hash = previous;
        if ((piece | 1) == 3) {
            hash ^= keys[piece][MoveCode.getSourceRank(move)][MoveCode.getSourceFile(move)];
            if (!MoveCode.hasPromotion(move))
                hash ^= keys[piece][toRow][toCol];
        }
        if ((extra | 1) == 3)
            hash ^= keys[extra][MoveCode.isEnPassant(move) ? MoveCode.getSourceRank(move) : toRow][toCol];
        return hash;
    }
}
