/*
 * Keeps a chess position in a bordered int array and plays moves on it, with per-ply history
 * arrays so that each makeMove can be undone by unmakeMove in reverse order. makeMove places the
 * pieces, derives the next castling state, tracks the king squares and rebuilds the attack-count
 * tables for the new ply. It also extends the hashes through TranspositionTable and adjusts the
 * material totals. unmakeMove restores the board and points back at the previous ply's stored
 * tables and states. generateAllMoves and generateCaptures walk the board, build move codes with
 * MoveCode and pass each to addIfLegal, which uses the attack tables to decide whether a move
 * needs a board test and appends accepted moves to the caller's buffer, ending it with -1. The
 * draw, check and result queries read the same board, tables and per-ply arrays, so they always
 * describe the position at the current ply.
 */
import java.util.Arrays;

/**
 * Chess board held in a 12x12 array: the 8x8 playing area (rows and columns 2..9)
 * is surrounded by a two-square border marked -1.
 * <p>
 * Chess pieces are represented by ints, as follows:
 * empty     - 0
 * pawn      - 2 (w)    3 (b)
 * knight    - 4 (w)    5 (b)
 * bishop    - 6 (w)    7 (b)
 * rook      - 8 (w)    9 (b)
 * queen     - 10 (w)   11 (b)
 * king      - 12 (w)   13 (b)
 * <p>
 * Therefore to check for color of a piece just (piecetype & 1) == 0 for white,
 * (piecetype & 1) == 1 for black.
 */

public final class ChessBoard {
    /**
     * Indexed [row][col]: row 2 is white's back rank and row 9 black's, and on each back rank the
     * queen stands on column 5 and the king on column 6. Loops that stop on a nonzero or -1 value
     * never leave the array. Because the border is two cells deep, knight, pawn and king offsets
     * can be read from any playing square without bounds checks.
     */
    public int[][] board;
    /**
     * Per-ply attack counts, 600 tables of 12x12 for each colour. Slot p holds the counts for the
     * position at ply p. unmakeMove therefore restores attacks by re-pointing to an older slot
     * instead of recomputing, while makeMove overwrites the slot of the ply it reaches.
     */
    private int[][][] whiteAttackHistory, blackAttackHistory;
    /**
     * These are the tables of the current ply, whiteAttackHistory[ply] and
     * blackAttackHistory[ply]. updateAttacks and unmakeMove re-point them whenever ply changes, so
     * a reference to one of them kept by a caller goes stale after the next makeMove or
     * unmakeMove.
     */
    public int[][] blackAttacks, whiteAttacks;
    /**
     * All sixteen combinations of the four castling rights, shared by every board. The entry at
     * index i holds right A in bit 0, B in bit 1, C in bit 2 and D in bit 3 of i, and the fifth
     * constructor argument repeats i. makeMove picks an entry by packing the four flags, and
     * states are compared by reference, as makeMove does with castlingStates[0].
     */
    private static CastlingState[] castlingStates = {new CastlingState(0, 0, 0, 0, 0), new CastlingState(1, 0, 0, 0, 1),
            new CastlingState(0, 1, 0, 0, 2), new CastlingState(1, 1, 0, 0, 3), new CastlingState(0, 0, 1, 0, 4),
            new CastlingState(1, 0, 1, 0, 5), new CastlingState(0, 1, 1, 0, 6), new CastlingState(1, 1, 1, 0, 7),
            new CastlingState(0, 0, 0, 1, 8), new CastlingState(1, 0, 0, 1, 9), new CastlingState(0, 1, 0, 1, 10),
            new CastlingState(1, 1, 0, 1, 11), new CastlingState(0, 0, 1, 1, 12), new CastlingState(1, 0, 1, 1, 13),
            new CastlingState(0, 1, 1, 1, 14), new CastlingState(1, 1, 1, 1, 15)};
    /**
     * Indexed by piece code; codes 0 and 1 both print '.', white pieces print lowercase and black
     * pieces uppercase. For example code 9, a black rook, prints 'R'. The border value -1 is never
     * looked up because toString reads only the playing area.
     */
    private static char[] pieceSymbols = {'.', '.', 'p', 'P', 'n', 'N', 'b', 'B', 'r', 'R', 'q', 'Q', 'k', 'K'};
    /**
     * castleRightA and castleRightB belong to white, tied to the rooks starting on [2][9] and
     * [2][2]; C and D belong to black, tied to [9][9] and [9][2]. A and C are the short castles
     * with the king going to column 8, B and D the long castles to column 4. makeMove only ever
     * clears these flags, and unmakeMove reloads all four from stateHistory.
     */
    public boolean whiteToMove, castleRightA, castleRightB, castleRightC, castleRightD;
    /**
     * Cleared by addIfLegal around its trial makeMove and unmakeMove, so a trial move writes
     * neither hashHistory nor altHashHistory.
     */
    private boolean recordingHashes = true;

    /**
     * Starts at 1 and grows by one per makeMove. Every per-ply array has 600 slots and makeMove
     * writes stateHistory[ply + 1], so the game plus any search depth must keep ply below 599 when
     * makeMove is called.
     */
    public int ply;
    /**
     * Kept in step with the board by makeMove and unmakeMove, so check tests can index the attack
     * tables directly without searching the board for the kings.
     */
    public int whiteKingRow = 2, whiteKingCol = 6, blackKingRow = 9, blackKingCol = 6;
    /**
     * Write position in the buffer handed to generateAllMoves or generateCaptures. Both reset it
     * to 0 and addIfLegal appends at it, so any call to either generator, including the one inside
     * gameResult, restarts it.
     */
    private int moveCount;
    /**
     * moveHistory[p] is the move played from the position at ply p, so moveHistory[ply - 1] is the
     * last move made. The generators read it for en passant and isFiftyMoveRule scans back through
     * it. makeMove never writes index 0 because ply starts at 1.
     */
    public int[] moveHistory = new int[600];
    /**
     * stateHistory[p] is the castling state of the position at ply p. makeMove fills slot p + 1
     * from slot p, and unmakeMove restores the flags from stateHistory[ply - 1], the state before
     * the last move.
     */
    public CastlingState[] stateHistory = new CastlingState[600];
    /**
     * hashHistory[ply - 1] is the hash of the current position, with index 0 holding the start
     * position. makeMove extends it incrementally from the previous entry, and unmakeMove needs no
     * restore because lowering ply makes the older entry current again.
     */
    public long[] hashHistory;
    /**
     * Second hash chain with the same indexing as hashHistory. makeMove recomputes it only when a
     * pawn moves, a pawn is captured or a promotion is played, and otherwise copies the previous
     * entry forward.
     */
    private long[] altHashHistory;
    /**
     * Sum of pieceValue over each side's pieces, kings counting 0. Both start at 40.75: eight
     * pawns at 1, two knights and two bishops at 3.25, two rooks at 5 and a queen at 9.75.
     */
    public float whiteMaterial, blackMaterial;
    /**
     * enPassantFiles[ply] holds the column of a pawn that has just made a two-row push, or 0 when
     * there is none; 0 cannot be mistaken for a real column because playing columns are 2..9.
     */
    public int[] enPassantFiles = new int[600];
    /**
     * Static, so all boards share one array; gameResult overwrites it with a full move list, which
     * must leave room for the -1 written after the last move.
     */
    public static int[] tempBuffer = new int[300];

    /**
     * Sets up the standard start position with white to move, all castling rights and ply 1, then
     * builds the ply-1 attack tables, the two start hashes and the material totals. The board must
     * be complete before updateAttacks and the hash calls, which read it. The king squares come
     * from the field initializers rather than from this constructor.
     */
    public ChessBoard() {

        hashHistory = new long[600];
        altHashHistory = new long[600];
        board = new int[12][12];
        whiteAttackHistory = new int[600][12][12];
        blackAttackHistory = new int[600][12][12];
        whiteAttacks = whiteAttackHistory[1];
        blackAttacks = blackAttackHistory[1];
        // Every cell starts as border; the playing squares are overwritten below, and rows 4..7
        // are emptied last.
        for (int row = 0; row < 12; row++)
            for (int col = 0; col < 12; col++)
                board[row][col] = -1;
        for (int k = 0; k < 8; k++) {
            board[3][k + 2] = 2;
            board[8][k + 2] = 3;
        }
        // Back ranks: rooks on columns 2 and 9, knights on 3 and 8, bishops on 4 and 7, queen on
        // 5, king on 6; row 9 gets the black codes, each one higher than white's.
        board[2][9] = board[2][2] = 8;
        board[9][9] = board[9][2] = 9;
        board[2][8] = board[2][3] = 4;
        board[9][8] = board[9][3] = 5;
        board[2][7] = board[2][4] = 6;
        board[9][7] = board[9][4] = 7;
        board[2][5] = 10;
        board[9][5] = 11;
        board[2][6] = 12;
        board[9][6] = 13;
        // These four middle rows were set to -1 by the first loop and must become 0 so that rays
        // and pawn pushes can cross them.
        for (int row = 4; row < 8; row++)
            for (int col = 2; col < 10; col++)
                board[row][col] = 0;
        whiteToMove = true;
        castleRightC = castleRightD = castleRightA = castleRightB = true;
        this.ply = 1;
        // Argument 0 recomputes both tables from scratch, since there is no earlier ply whose
        // tables could be copied.
        updateAttacks(0);
        // Slots 0 and 1 both get the shared all-rights entry, index 15, so the castling state of
        // the start position is defined before any move is made.
        stateHistory[this.ply] = castlingStates[15];
        stateHistory[0] = castlingStates[15];
        // The hashes read the board and the side to move, so they are computed only after all
        // pieces are in place.
        hashHistory[0] = TranspositionTable.computeHash(this, whiteToMove);
        altHashHistory[0] = TranspositionTable.computeMaskedHash(this);
        enPassantFiles[0] = 0;
        for (int row = 2; row < 10; row++)
            for (int col = 2; col < 10; col++) {
                if (isWhitePiece(board[row][col]))
                    this.whiteMaterial += pieceValue(board[row][col]);
                else if (isBlackPiece(board[row][col]))
                    this.blackMaterial += pieceValue(board[row][col]);
            }
    }

    @Override
    public final String toString() {
        // Builds the board from row 9, printed as rank 8, down to row 2, printed as rank 1. Each
        // row becomes one text line with the rank number, a space, then each of columns 2..9
        // preceded by a space. For the start position the first line is "8  R N B Q K B N R" and
        // the text begins and ends with a newline.
        String text = "";
        for (int row = 9; row >= 2; row--) {
            text += '\n';
            text += row - 1;
            text += ' ';
            for (int col = 2; col < 10; col++)
                text = text + ' ' + pieceSymbols[board[row][col]];
        }
        return text + '\n';
    }
    /**
     * Performs the same board restore as unmakeMove, so addIfLegal can undo a bare placement
     * without touching ply, hashes or histories. The side flag is flipped for the duration because
     * the castling branch picks the rook with whiteToMove ? 9 : 8, a form written for unmakeMove,
     * where the side has already passed to the opponent. With the flip, a white castle restores
     * code 8.
     */
    private void takeBackPlacement(int move) {
        // takes back the board changes of a move; side to move and attack tables stay as they are
        whiteToMove = !whiteToMove;
        if (!MoveCode.isCastleMove(move) && !MoveCode.isEnPassant(move)) {
            board[MoveCode.getSourceRank(move)][MoveCode.getSourceFile(move)] = MoveCode.getPiece(move);
            // Writing the extra code back to the target puts back a captured piece or an empty
            // square. It also undoes a promotion, because the source receives the pawn code stored
            // in the move rather than the promoted piece.
            board[MoveCode.getTargetRank(move)][MoveCode.getTargetFile(move)] = MoveCode.getExtra(move);
        }
        else if (MoveCode.isCastleMove(move)) {
            board[MoveCode.getSourceRank(move)][MoveCode.getSourceFile(move)] = MoveCode.getPiece(move);
            board[MoveCode.getTargetRank(move)][MoveCode.getTargetFile(move)] = 0;
            // Target column 4 is the long castle: the rook goes back from column 5 to the corner
            // at column 2. Otherwise it is the short castle and the rook goes back from column 7
            // to column 9.
            if (MoveCode.getTargetFile(move) == 4) {
                board[MoveCode.getTargetRank(move)][2] = whiteToMove ? 9 : 8;
                board[MoveCode.getTargetRank(move)][5] = 0;
            }
            else {
                board[MoveCode.getTargetRank(move)][9] = whiteToMove ? 9 : 8;
                board[MoveCode.getTargetRank(move)][7] = 0;
            }
        }
        else {
            board[MoveCode.getSourceRank(move)][MoveCode.getSourceFile(move)] = MoveCode.getPiece(move);
            board[MoveCode.getTargetRank(move)][MoveCode.getTargetFile(move)] = 0;
            // En passant: the captured pawn stood on the mover's source row at the target column,
            // so it is put back there while the target square is emptied.
            board[MoveCode.getSourceRank(move)][MoveCode.getTargetFile(move)] = MoveCode.getExtra(move);
        }
        // The second flip returns whiteToMove to the value the caller had, so the placement test
        // leaves the side to move unchanged.
        whiteToMove = !whiteToMove;
    }
    /**
     * Steps from (row, col) in direction (yFactor, xFactor) over empty squares and reports whether
     * the first piece met is a black bishop (7) or black queen (11). Any other piece blocks the
     * line, and reaching the border means no attacker on that line. addIfLegal calls it from the
     * white king's square after placing a move on the board, to find a diagonal line that the move
     * has opened.
     */
    private boolean blackDiagonalRay(int row, int col, int yFactor, int xFactor) {
        row += yFactor;
        col += xFactor;
        while (board[row][col] != -1) {
            if (board[row][col] == 7 || board[row][col] == 11)
                return true;
            else if (board[row][col] != 0)
                return false;
            row += yFactor;
            col += xFactor;
        }
        return false;
    }
    /**
     * Same walk as blackDiagonalRay but looking for a white bishop (6) or white queen (10);
     * addIfLegal uses it for the black king.
     */
    private boolean whiteDiagonalRay(int row, int col, int yFactor, int xFactor) {
        row += yFactor;
        col += xFactor;
        while (board[row][col] != -1) {
            if (board[row][col] == 6 || board[row][col] == 10)
                return true;
            else if (board[row][col] != 0)
                return false;
            row += yFactor;
            col += xFactor;
        }
        return false;
    }
    /**
     * Same walk along a row or column, looking for a black rook (9) or black queen (11) as the
     * first piece met.
     */
    private boolean blackStraightRay(int row, int col, int yFactor, int xFactor) {
        row += yFactor;
        col += xFactor;
        while (board[row][col] != -1) {
            if (board[row][col] == 9 || board[row][col] == 11)
                return true;
            else if (board[row][col] != 0)
                return false;
            row += yFactor;
            col += xFactor;
        }
        return false;
    }
    /**
     * Same walk along a row or column, looking for a white rook (8) or white queen (10) as the
     * first piece met.
     */
    private boolean whiteStraightRay(int row, int col, int yFactor, int xFactor) {
        row += yFactor;
        col += xFactor;
        while (board[row][col] != -1) {
            if (board[row][col] == 8 || board[row][col] == 10)
                return true;
            else if (board[row][col] != 0)
                return false;
            row += yFactor;
            col += xFactor;
        }
        return false;
    }
    /**
     * Adds one to attacks for every empty square along the direction, plus one for the first
     * occupied square unless it is border. That first square is counted whatever its colour, so
     * the tables also count defended own pieces, which generateCaptures and isSafeKingSquare rely
     * on. Squares behind the first piece stay unmarked, so a king on a slider's line shields the
     * squares beyond it from the tables.
     */
    private void markRay(int row, int col, int[][] attacks, int yFactor, int xFactor) {
        row += yFactor;
        col += xFactor;
        while (board[row][col] == 0) {
            attacks[row][col]++;
            row += yFactor;
            col += xFactor;
        }
        if (board[row][col] != -1)
            attacks[row][col]++;
    }

    /**
     * Plays a move built by the generators and advances ply by one. The steps run in a fixed
     * order. Placement, castling state and king squares come first. Then moveHistory is written,
     * the side flips and ply is incremented. updateAttacks then builds the new ply's tables from
     * the finished board. En-passant file, hashes and material follow last, since the hash update
     * reads the new side to move and the new ply.
     */
    public final void makeMove(int move) {
        int attacksToUpdate = 0, fromRow = MoveCode.getSourceRank(move), fromCol = MoveCode.getSourceFile(move),
                toRow = MoveCode.getTargetRank(move), toCol = MoveCode.getTargetFile(move), piece = MoveCode.getPiece(move);

        // a quiet move between squares the opponent does not attack lets one attack table be reused
        if (!MoveCode.hasExtra(move) && !MoveCode.isCastleMove(move))
            if (whiteToMove) {
                // Reuse works because markRay stops on the first occupied square. If black does
                // not attack the source, no black line reaches it, so emptying it extends none. If
                // black does not attack the empty target, filling it blocks none. Black's pieces
                // did not move, so the previous ply's black table is still exact and
                // updateAttacks(1) copies it. Moves carrying an extra code and castling moves
                // always rebuild both tables.
                if (blackAttacks[fromRow][fromCol] == 0 && blackAttacks[toRow][toCol] == 0)
                    attacksToUpdate = 1;
            }
            else if (whiteAttacks[fromRow][fromCol] == 0 && whiteAttacks[toRow][toCol] == 0)
                attacksToUpdate = 2;

        // Update the piece placement for the move
        if (!MoveCode.hasPromotion(move) && !MoveCode.isCastleMove(move) && !MoveCode.isEnPassant(move)) {
            // A plain move or capture: the mover simply overwrites whatever stood on the target.
            board[fromRow][fromCol] = 0;
            board[toRow][toCol] = piece;
        }
        else if (MoveCode.isCastleMove(move)) {
            board[fromRow][fromCol] = 0;
            board[toRow][toCol] = piece;
            // Long castle, king to column 4: the rook jumps from column 2 to column 5; the short
            // castle moves it from column 9 to column 7. whiteToMove still names the mover here,
            // hence code 8 for white.
            if (toCol == 4) {
                board[toRow][5] = whiteToMove ? 8 : 9;
                board[toRow][2] = 0;
            }
            else {
                board[toRow][7] = whiteToMove ? 8 : 9;
                board[toRow][9] = 0;
            }
        }
        else if (MoveCode.hasPromotion(move)) {
            board[fromRow][fromCol] = 0;
            // The target receives the promoted piece's code taken from the move, not the pawn.
            board[toRow][toCol] = MoveCode.getPromotion(move);
        }
        else { // en-passant
            board[fromRow][fromCol] = 0;
            board[toRow][toCol] = piece;
            // The pawn taken en passant stands on the mover's source row at the target column, not
            // on the target square itself.
            board[fromRow][toCol] = 0;
        }

        // Once no rights remain, the same shared all-zero entry is carried forward without
        // examining the move.
        if (stateHistory[this.ply] == castlingStates[0])
            stateHistory[this.ply + 1] = castlingStates[0];
        else {
            CastlingState latest = stateHistory[this.ply];
            // A right is lost when its king moves, when its rook leaves its corner, or when a rook
            // of that colour is captured on that corner, which the extra code and target square
            // reveal. For example a black move whose extra is 8 and whose target is [2][9] clears
            // A.
            if (latest.castleRightA == 1)
                if (piece == 12 || piece == 8 && fromCol == 9 && fromRow == 2
                        || MoveCode.getExtra(move) == 8 && toRow == 2 && toCol == 9)
                    this.castleRightA = false;
            if (latest.castleRightB == 1)
                if (piece == 12 || piece == 8 && fromCol == 2 && fromRow == 2
                        || MoveCode.getExtra(move) == 8 && toRow == 2 && toCol == 2)
                    this.castleRightB = false;
            if (latest.castleRightC == 1)
                if (piece == 13 || piece == 9 && fromCol == 9 && fromRow == 9
                        || MoveCode.getExtra(move) == 9 && toRow == 9 && toCol == 9)
                    this.castleRightC = false;
            if (latest.castleRightD == 1)
                if (piece == 13 || piece == 9 && fromCol == 2 && fromRow == 9
                        || MoveCode.getExtra(move) == 9 && toRow == 9 && toCol == 2)
                    this.castleRightD = false;
            // The four flags are packed into the castlingStates index. For example, after the
            // white king first moves, A and B are 0 while C and D are 1, giving 4 + 8 = 12, which
            // is the entry (0, 0, 1, 1).
            int rightA = this.castleRightA ? 1 : 0;
            int rightB = this.castleRightB ? 1 : 0;
            int rightC = this.castleRightC ? 1 : 0;
            int rightD = this.castleRightD ? 1 : 0;
            stateHistory[this.ply + 1] = castlingStates[rightA | rightB << 1
                    | rightC << 2 | rightD << 3];
        }
        // A castle is encoded as a king move with code 12 or 13, so this also records the king's
        // castled square.
        if (piece == 12) {
            this.whiteKingRow = toRow;
            this.whiteKingCol = toCol;
        }
        if (piece == 13) {
            this.blackKingRow = toRow;
            this.blackKingCol = toCol;
        }
        // Stored at the old ply, before the increment, so that afterwards moveHistory[ply - 1] is
        // this move, which is where unmakeMove and the generators look for it.
        moveHistory[this.ply] = move;
        this.whiteToMove = !this.whiteToMove;
        this.ply++;
        // Runs after ply++ so the tables written are those of the new ply; the previous ply's
        // tables stay intact for unmakeMove and as the source of the copy in the reuse case.
        updateAttacks(attacksToUpdate);

        // Only a two-row pawn step records a file. For example a white pawn going from [3][6] to
        // [5][6] stores 6 at the new ply, and every other move stores 0.
        if (piece == 2 && toRow - fromRow == 2)
            enPassantFiles[this.ply] = fromCol;
        else if (piece == 3 && fromRow - toRow == 2)
            enPassantFiles[this.ply] = fromCol;
        else
            enPassantFiles[this.ply] = 0;
        // After the increment, ply - 2 is the previous position's hash slot and ply - 1 the new
        // one. During addIfLegal's trial moves this block is skipped, so those slots are left as
        // they were.
        if (recordingHashes) {
            hashHistory[ply - 1] = TranspositionTable.updateHash(this, whiteToMove, move, hashHistory[ply - 2]);
            // (piece | 1) == 3 holds exactly for codes 2 and 3, the two pawns. The same test on
            // the extra code catches a captured pawn, including one taken en passant.
            if ((piece | 1) == 3 || (MoveCode.getExtra(move) | 1) == 3
                    || MoveCode.hasPromotion(move))
                altHashHistory[ply - 1] = TranspositionTable.updateHashLite(this, move, altHashHistory[ply - 2]);
            else
                altHashHistory[ply - 1] = altHashHistory[ply - 2];

        }
        // Material is derived from the move code alone; sign 1 applies the capture and promotion
        // here, and unmakeMove applies the same change with sign -1.
        updateMaterial(move, 1);
    }

    /**
     * Undoes the last makeMove, read from moveHistory[ply - 1]. Calls must pair with makeMove in
     * reverse order, and at ply 1 there is no move to undo. Attack tables, hashes and en-passant
     * files need no recomputation because each is kept per ply, and lowering ply selects the
     * earlier entry.
     */
    public final void unmakeMove() {
        int move = moveHistory[this.ply - 1];
        // restore an old move's castling state...
        CastlingState restore = stateHistory[ply - 1];
        this.castleRightA = restore.castleRightA == 1;
        this.castleRightB = restore.castleRightB == 1;
        this.castleRightC = restore.castleRightC == 1;
        this.castleRightD = restore.castleRightD == 1;
        // The king squares come back from the move's source; for a castle this puts the king back
        // on column 6.
        if (MoveCode.getPiece(move) == 12) {
            this.whiteKingRow = MoveCode.getSourceRank(move);
            this.whiteKingCol = MoveCode.getSourceFile(move);
        }
        if (MoveCode.getPiece(move) == 13) {
            this.blackKingRow = MoveCode.getSourceRank(move);
            this.blackKingCol = MoveCode.getSourceFile(move);
        }
        // undo the move
        if (!MoveCode.isCastleMove(move) && !MoveCode.isEnPassant(move)) {
            // The board restore below matches takeBackPlacement step for step, including the
            // promotion case, where the source gets the pawn and the target gets the extra code.
            board[MoveCode.getSourceRank(move)][MoveCode.getSourceFile(move)] = MoveCode.getPiece(move);
            board[MoveCode.getTargetRank(move)][MoveCode.getTargetFile(move)] = MoveCode.getExtra(move);
        }
        else if (MoveCode.isCastleMove(move)) {
            board[MoveCode.getSourceRank(move)][MoveCode.getSourceFile(move)] = MoveCode.getPiece(move);
            board[MoveCode.getTargetRank(move)][MoveCode.getTargetFile(move)] = 0;
            // whiteToMove still names the opponent of the castling side until the flip below, so
            // true restores the black rook (9) and false the white rook (8).
            if (MoveCode.getTargetFile(move) == 4) {
                board[MoveCode.getTargetRank(move)][2] = whiteToMove ? 9 : 8;
                board[MoveCode.getTargetRank(move)][5] = 0;
            }
            else {
                board[MoveCode.getTargetRank(move)][9] = whiteToMove ? 9 : 8;
                board[MoveCode.getTargetRank(move)][7] = 0;
            }
        }
        else {
            board[MoveCode.getSourceRank(move)][MoveCode.getSourceFile(move)] = MoveCode.getPiece(move);
            board[MoveCode.getTargetRank(move)][MoveCode.getTargetFile(move)] = 0;
            board[MoveCode.getSourceRank(move)][MoveCode.getTargetFile(move)] = MoveCode.getExtra(move);
        }
        // The side flips and ply drops before the tables are re-pointed, because they are selected
        // by the lowered ply.
        whiteToMove = !whiteToMove;
        ply--;
        // unwind attacks
        this.whiteAttacks = whiteAttackHistory[ply];
        this.blackAttacks = blackAttackHistory[ply];

        // The same material change as in makeMove but with sign -1, so a capture or promotion is
        // reversed exactly.
        updateMaterial(move, -1);
    }
    /**
     * Adjusts material for captures and promotions only; quiet moves return at once. A promotion
     * adds the promoted value minus the pawn's value to the mover, and a capture removes the
     * captured value from the other side, each multiplied by sign. For example a white pawn that
     * captures a black rook and promotes to a queen, with sign 1, adds 9.75 - 1 = 8.75 to
     * whiteMaterial and subtracts 5 from blackMaterial.
     */
    private void updateMaterial(int move, int sign) {
        if (!MoveCode.hasExtra(move) && !MoveCode.hasPromotion(move)) return;
        if (isWhitePiece(MoveCode.getPiece(move))) {
            if (MoveCode.hasPromotion(move))
                whiteMaterial += sign * (pieceValue(MoveCode.getPromotion(move)) - pieceValue(MoveCode.getPiece(move)));
            if (MoveCode.hasExtra(move))
                blackMaterial -= sign * pieceValue(MoveCode.getExtra(move));
        }
        else {
            if (MoveCode.hasPromotion(move))
                blackMaterial += sign * (pieceValue(MoveCode.getPromotion(move)) - pieceValue(MoveCode.getPiece(move)));
            if (MoveCode.hasExtra(move))
                whiteMaterial -= sign * pieceValue(MoveCode.getExtra(move));
        }
    }
    /**
     * Maps a code to its value through piece >> 1 & 7, which is the same for both colours: 1 pawn,
     * 2 knight, 3 bishop, 4 rook, 5 queen. Kings give 6, empty squares 0 and the border -1 gives
     * 7, and all three fall through to 0.
     */
    private static float pieceValue(int piece) {
        switch (piece >> 1 & 7) {
            case 1:
                return 1.0f;
            case 2:
            case 3:
                return 3.25f;
            case 4:
                return 5.0f;
            case 5:
                return 9.75f;
        }
        return 0;
    }

    /**
     * Writes the attack tables for the current ply and points whiteAttacks and blackAttacks at
     * them. boardSide 0 rebuilds both; 1 rebuilds white's and copies black's from ply - 1; 2
     * rebuilds black's and copies white's. The pieces then add their attacks, and pieces of the
     * copied side are skipped so their counts are not added twice.
     */
    private void updateAttacks(int boardSide) {
        // makeMove has already advanced ply before calling this, so last is the ply of the
        // position the move was played from.
        int last = this.ply - 1;
        this.whiteAttacks = whiteAttackHistory[ply];
        this.blackAttacks = blackAttackHistory[ply];
        if (boardSide == 0)
            for (int row = 2; row < 10; row++) {
                // Only columns 2..9 of rows 2..9 are cleared or copied; cells in the border are
                // never touched here.
                Arrays.fill(whiteAttacks[row], 2, 10, 0);
                Arrays.fill(blackAttacks[row], 2, 10, 0);
            }
        else if (boardSide == 1)
            for (int row = 2; row < 10; row++) {
                Arrays.fill(whiteAttacks[row], 2, 10, 0);
                // The slot for this ply may still hold counts from an earlier line of play that
                // reached the same ply, so the copy must overwrite all 8 playing cells of each
                // row.
                System.arraycopy(blackAttackHistory[last][row], 2, blackAttacks[row], 2, 8);
            }
        else
            for (int row = 2; row < 10; row++) {
                Arrays.fill(blackAttacks[row], 2, 10, 0);
                System.arraycopy(whiteAttackHistory[last][row], 2, whiteAttacks[row], 2, 8);
            }
        for (int row = 2; row < 10; row++)
            for (int col = 2; col < 10; col++) {
                // With boardSide 1 black pieces are skipped, with 2 white pieces are skipped, and
                // with 0 both conditions pass for every square. Empty squares match no case.
                if (boardSide != 1 || !isBlackPiece(board[row][col]))
                    if (boardSide != 2 || !isWhitePiece(board[row][col]))
                        switch (board[row][col]) {
                            // Pawns mark only their two forward diagonals, never the square in
                            // front, so a pawn push target does not count as attacked by that
                            // pawn.
                            case 2: // white pawn
                                whiteAttacks[row + 1][col + 1]++;
                                whiteAttacks[row + 1][col - 1]++;
                                break;
                            case 3: // black pawn
                                blackAttacks[row - 1][col + 1]++;
                                blackAttacks[row - 1][col - 1]++;
                                break;
                            // Knight offsets reach up to two rows or columns outside the playing
                            // area, which the two-deep border absorbs without any bounds check.
                            case 4: // white knight
                                whiteAttacks[row + 2][col + 1]++;
                                whiteAttacks[row + 2][col - 1]++;
                                whiteAttacks[row - 2][col + 1]++;
                                whiteAttacks[row - 2][col - 1]++;
                                whiteAttacks[row + 1][col + 2]++;
                                whiteAttacks[row + 1][col - 2]++;
                                whiteAttacks[row - 1][col + 2]++;
                                whiteAttacks[row - 1][col - 2]++;
                                break;
                            case 5: // black knight
                                blackAttacks[row + 2][col + 1]++;
                                blackAttacks[row + 2][col - 1]++;
                                blackAttacks[row - 2][col + 1]++;
                                blackAttacks[row - 2][col - 1]++;
                                blackAttacks[row + 1][col + 2]++;
                                blackAttacks[row + 1][col - 2]++;
                                blackAttacks[row - 1][col + 2]++;
                                blackAttacks[row - 1][col - 2]++;
                                break;
                            case 6: // white bishop
                                // Sliders use markRay in each of their directions; the last square
                                // a ray marks is the first piece it meets, of either colour.
                                markRay(row, col, whiteAttacks, 1, 1);
                                markRay(row, col, whiteAttacks, 1, -1);
                                markRay(row, col, whiteAttacks, -1, 1);
                                markRay(row, col, whiteAttacks, -1, -1);
                                break;
                            case 7: // black bishop
                                markRay(row, col, blackAttacks, 1, 1);
                                markRay(row, col, blackAttacks, 1, -1);
                                markRay(row, col, blackAttacks, -1, 1);
                                markRay(row, col, blackAttacks, -1, -1);
                                break;
                            case 8: // white rook
                                markRay(row, col, whiteAttacks, 1, 0);
                                markRay(row, col, whiteAttacks, -1, 0);
                                markRay(row, col, whiteAttacks, 0, 1);
                                markRay(row, col, whiteAttacks, 0, -1);
                                break;
                            case 9: // black rook
                                markRay(row, col, blackAttacks, 1, 0);
                                markRay(row, col, blackAttacks, -1, 0);
                                markRay(row, col, blackAttacks, 0, 1);
                                markRay(row, col, blackAttacks, 0, -1);
                                break;
                            case 10: // white queen
                                markRay(row, col, whiteAttacks, 1, 0);
                                markRay(row, col, whiteAttacks, -1, 0);
                                markRay(row, col, whiteAttacks, 0, 1);
                                markRay(row, col, whiteAttacks, 0, -1);
                                markRay(row, col, whiteAttacks, 1, 1);
                                markRay(row, col, whiteAttacks, 1, -1);
                                markRay(row, col, whiteAttacks, -1, 1);
                                markRay(row, col, whiteAttacks, -1, -1);
                                break;
                            case 11: // black queen
                                markRay(row, col, blackAttacks, 1, 0);
                                markRay(row, col, blackAttacks, -1, 0);
                                markRay(row, col, blackAttacks, 0, 1);
                                markRay(row, col, blackAttacks, 0, -1);
                                markRay(row, col, blackAttacks, 1, 1);
                                markRay(row, col, blackAttacks, 1, -1);
                                markRay(row, col, blackAttacks, -1, 1);
                                markRay(row, col, blackAttacks, -1, -1);
                                break;
                            // King attacks are counted as well, and king moves are filtered on the
                            // opponent's table, so the two kings can never be placed on adjacent
                            // squares.
                            case 12: // white king
                                whiteAttacks[row + 1][col + 1]++;
                                whiteAttacks[row + 1][col - 1]++;
                                whiteAttacks[row + 1][col]++;
                                whiteAttacks[row - 1][col + 1]++;
                                whiteAttacks[row - 1][col - 1]++;
                                whiteAttacks[row - 1][col]++;
                                whiteAttacks[row][col + 1]++;
                                whiteAttacks[row][col - 1]++;
                                break;
                            case 13: // black king
                                blackAttacks[row + 1][col + 1]++;
                                blackAttacks[row + 1][col - 1]++;
                                blackAttacks[row + 1][col]++;
                                blackAttacks[row - 1][col + 1]++;
                                blackAttacks[row - 1][col - 1]++;
                                blackAttacks[row - 1][col]++;
                                blackAttacks[row][col + 1]++;
                                blackAttacks[row][col - 1]++;
                                break;
                        }
            }
    }

    /**
     * Returns the board to the start position in place, repeating the constructor's setup. It also
     * restores the king squares, zeroes the material before recounting it, and clears
     * enPassantFiles and moveHistory over all 600 plies.
     */
    public final void reset() {
        for (int row = 0; row < 12; row++)
            for (int col = 0; col < 12; col++)
                board[row][col] = -1;

        for (int k = 0; k < 8; k++) {
            board[3][k + 2] = 2;
            board[8][k + 2] = 3;
        }
        board[2][9] = board[2][2] = 8;
        board[9][9] = board[9][2] = 9;

        board[2][8] = board[2][3] = 4;
        board[9][8] = board[9][3] = 5;

        board[2][7] = board[2][4] = 6;
        board[9][7] = board[9][4] = 7;

        board[2][5] = 10;
        board[9][5] = 11;

        board[2][6] = 12;
        board[9][6] = 13;

        for (int row = 4; row < 8; row++)
            for (int col = 2; col < 10; col++)
                board[row][col] = 0;

        whiteToMove = true;
        castleRightC = castleRightD = castleRightA = castleRightB = true;
        this.ply = 1;
        this.whiteKingRow = 2;
        this.whiteKingCol = 6;
        this.blackKingRow = 9;
        this.blackKingCol = 6;
        // Slot 1 of the attack history is rebuilt from the board; deeper slots are overwritten as
        // those plies are reached again.
        updateAttacks(0);
        stateHistory[this.ply] = castlingStates[15];
        stateHistory[0] = castlingStates[15];
        // Zeroing first matters here because the totals may hold values from a game in progress,
        // whereas the constructor starts from the fields' default of 0.
        this.whiteMaterial = 0;
        this.blackMaterial = 0;
        for (int row = 2; row < 10; row++)
            for (int col = 2; col < 10; col++) {
                if (isWhitePiece(board[row][col]))
                    this.whiteMaterial += pieceValue(board[row][col]);
                else if (isBlackPiece(board[row][col]))
                    this.blackMaterial += pieceValue(board[row][col]);
            }
        // moveHistory gets -1 in every slot, while enPassantFiles gets 0, which means no
        // en-passant file.
        for (int i = 0; i < 600; i++) {
            enPassantFiles[i] = 0;
            moveHistory[i] = -1;
        }
    }

    /**
     * True for an empty square or one holding a piece of the side not to move; false for own
     * pieces and border cells. The generators loop on it, so a sliding ray ends at the border or
     * an own piece, and an enemy square is offered before the loop breaks on its nonzero value.
     */
    public boolean canStopAt(int rank, int file) {
        // can add a piece to this square?

        if (board[rank][file] == 0
                || (board[rank][file] != -1 && (isWhitePiece(board[rank][file]) != whiteToMove)))
            return true;
        else return false;
    }

    /**
     * Like canStopAt but false for empty squares, so only capture targets pass; the > 0 test also
     * rules out the border.
     */
    private boolean hasEnemyPiece(int rank, int file) {
        // can take a piece on this square?
        if ((board[rank][file] > 0 && (isWhitePiece(board[rank][file]) != whiteToMove)))
            return true;
        else return false;
    }

    /**
     * It runs a full generateAllMoves into the shared static tempBuffer, which also resets
     * moveCount, so any move list held in tempBuffer is overwritten.
     */
    public final int gameResult() {
        // no legal moves for the side to move: 1 if a king is in check, 2 otherwise; 0 while moves remain
        if (generateAllMoves(tempBuffer) == 0)
            if (this.whiteAttacks[this.blackKingRow][this.blackKingCol] <= 0 && this.blackAttacks[this.whiteKingRow][this.whiteKingCol] <= 0)
                return 2;
            else
                return 1;
        else
            return 0;
    }

    public static boolean isWhitePiece(int piece) {
        // returns true for positive even piecetypes (white pieces)
        return piece > 0 && (piece & 1) == 0;
    }

    /**
     * The border value -1 is odd, so the > 0 test is what keeps border cells from counting as
     * black pieces.
     */
    public static boolean isBlackPiece(int piece) {
        // returns true for positive odd piecetypes (black pieces)
        return piece > 0 && (piece & 1) == 1;
    }

    public final boolean isThreefoldRepetition() {
        // true if the current position occurred at least twice before with the same side to move
        int matches = 0;
        long currentPositionHash = hashHistory[this.ply - 1];
        // Positions with the same side to move sit two slots apart, so the scan starts at ply - 3
        // and steps by 2. For example at ply 9 the current hash is hashHistory[8] and it is
        // compared with slots 6, 4, 2 and 0. Two matches plus the current position make three
        // occurrences.
        for (int i = this.ply - 3; i >= 0; i = i - 2)
            if (currentPositionHash == hashHistory[i])
                matches++;
        return matches > 1;
    }

    public final boolean isRepetition() {
        // returns true if the current position has been encountered earlier in the
        // game
        int matches = 0;
        long currentPositionHash = hashHistory[this.ply - 1];
        // The same scan as isThreefoldRepetition, but a single earlier match with the same side to
        // move is enough.
        for (int i = this.ply - 3; i >= 0; i = i - 2)
            if (currentPositionHash == hashHistory[i])
                matches++;
        return matches > 0;
    }

    /**
     * Either side having more than 6 points returns false before the board is scanned. For
     * example, king and bishop against king and knight has 3.25 on each side, no pawn, rook or
     * queen, and one minor piece per side, so it reaches the one-minor-each test and returns true.
     */
    public final boolean isInsufficientMaterial() {
        if (whiteMaterial > 6 || blackMaterial > 6) return false;
        int typeValue, whiteKnights = 0, blackKnights = 0, whiteBishops = 0, blackBishops = 0;

        for (int row = 2; row < 10; row++)
            for (int col = 2; col < 10; col++) {
                // Shifting right once gives the same type for both colours: 1 pawn, 4 rook, 5
                // queen, and 0 for an empty square.
                typeValue = board[row][col] >> 1; // skip mod 2; we don't need
                // to check color
                if (typeValue == 1 || typeValue == 4 || typeValue == 5) return false; // a pawn, rook or queen is left
                // count knights and bishops..
                if (board[row][col] == 4) whiteKnights++;
                if (board[row][col] == 6) whiteBishops++;
                if (board[row][col] == 5) blackKnights++;
                if (board[row][col] == 7) blackBishops++;
            }
        if (whiteBishops >= 2 || blackBishops >= 2) return false;
        else if (whiteBishops == 0 && blackBishops == 0) return true;
        // at most one minor piece on each side
        else if (whiteBishops + whiteKnights <= 1 && blackBishops + blackKnights <= 1) return true;
        // two knights against a side without knights
        else if (whiteBishops == 0 && whiteKnights == 2 && blackKnights == 0) return true;
        else if (blackBishops == 0 && blackKnights == 2 && whiteKnights == 0) return true;
        else return false;
    }

    public final boolean isFiftyMoveRule() {
        // true if none of the last 100 half-moves was a pawn move or a capture
        if (this.ply < 101) return false;
        // The window is moveHistory[ply - 100] through moveHistory[ply - 1], exactly 100 moves; at
        // ply 101 that is slots 1..100. A piece code shifted right once equals 1 only for pawns,
        // and hasExtra marks a move that carries a captured piece.
        for (int i = this.ply - 1; i >= this.ply - 100; i--) {
            if (MoveCode.getPiece(moveHistory[i]) >> 1 == 1
                    || MoveCode.hasExtra(moveHistory[i])) return false;
        }
        return true;
    }


    /**
     * Reports true if either king is attacked in the current ply's tables, not only the king of
     * the side to move.
     */
    public final boolean isInCheck() {
        return whiteAttacks[blackKingRow][blackKingCol] > 0 || blackAttacks[whiteKingRow][whiteKingCol] > 0;


    }
    /*---------Hash table methods--------*/

    public final long getHash() {
        // The current position's hash, which makeMove keeps at slot ply - 1.
        return hashHistory[ply - 1];
    }

    public final long getAltHash() {
        // Current entry of the second hash chain, which changes only on pawn moves, pawn captures
        // and promotions.
        return altHashHistory[ply - 1];
    }

    /**
     * Appends realMove to buffer unless it would leave the mover's own king attacked. A rejected
     * move is simply not stored. A move checked by a full make and unmake may be stored as
     * MoveCode.withCheckFlag(realMove) instead. The move is appended at moveCount, so this must only
     * run inside generateAllMoves or generateCaptures.
     */
    private void addIfLegal(int[] buffer, int realMove) {

        int storedMove = realMove;
        boolean needsTest;
        if (!isInCheck()) {
            int fromRow = MoveCode.getSourceRank(realMove), fromCol = MoveCode.getSourceFile(realMove),
                    toRow = MoveCode.getTargetRank(realMove), toCol = MoveCode.getTargetFile(realMove);
            // only a piece on an attacked square (or an en-passant capture) leaving a line
            // through its own king can expose the king
            if (whiteToMove) {
                // A slider that pins a piece stops its ray on that piece, so the pinned piece's
                // square has a nonzero enemy count. En passant is tested even without
                // that count, because it also removes a pawn from the source row. The line tests
                // compare column, row, diagonal (equal row - col) and anti-diagonal (equal row +
                // col) with the king. For example, a king on [2][6] and a piece on [4][8] share
                // row - col = -4, so moving that piece to [5][8] leaves the diagonal and is
                // tested.
                if (MoveCode.isEnPassant(realMove) || blackAttacks[fromRow][fromCol] != 0)
                    needsTest = fromCol == whiteKingCol && toCol != whiteKingCol
                            || fromRow == whiteKingRow && toRow != whiteKingRow
                            || fromRow - fromCol == whiteKingRow - whiteKingCol
                                    && toRow - toCol != whiteKingRow - whiteKingCol
                            || fromRow + fromCol == whiteKingRow + whiteKingCol
                                    && toRow + toCol != whiteKingRow + whiteKingCol;
                else
                    needsTest = false;
            }
            else if (MoveCode.isEnPassant(realMove) || whiteAttacks[fromRow][fromCol] != 0)
                needsTest = fromCol == blackKingCol && toCol != blackKingCol
                        || fromRow == blackKingRow && toRow != blackKingRow
                        || fromRow - fromCol == blackKingRow - blackKingCol
                                && toRow - toCol != blackKingRow - blackKingCol
                        || fromRow + fromCol == blackKingRow + blackKingCol
                                && toRow + toCol != blackKingRow + blackKingCol;
            else
                needsTest = false;
        }
        else {
            // In check, a move must also block or capture the checker, which the line test cannot
            // see, so every move goes to the full test below.
            needsTest = true;
        }
        if (needsTest) {
            // These start as the real king squares; the king-move branches below replace them with
            // the king's target.
            int kingRow, kingCol;
            if (whiteToMove) {
                kingRow = whiteKingRow;
                kingCol = whiteKingCol;
            }
            else {
                kingRow = blackKingRow;
                kingCol = blackKingCol;
            }

            // Each branch leaves this block with storedMove either unchanged (legal) or set to -1
            // (rejected).
            test:
            {
                // King moves are tested from the king's new square. The current tables cannot see
                // a square that lies behind the king on a checking slider's line, because markRay
                // stops at the king. So after the table lookup the king's coordinates are replaced
                // by the target, and the ray test below runs from there.
                if (MoveCode.getPiece(storedMove) == 12) {
                    if (blackAttacks[MoveCode.getTargetRank(storedMove)][MoveCode.getTargetFile(storedMove)] > 0) {
                        storedMove = -1;
                        break test;
                    }
                    kingRow = MoveCode.getTargetRank(storedMove);
                    kingCol = MoveCode.getTargetFile(storedMove);
                }
                else if (MoveCode.getPiece(storedMove) == 13) {
                    if (whiteAttacks[MoveCode.getTargetRank(storedMove)][MoveCode.getTargetFile(storedMove)] > 0) {
                        storedMove = -1;
                        break test;
                    }
                    kingRow = MoveCode.getTargetRank(storedMove);
                    kingCol = MoveCode.getTargetFile(storedMove);
                }
                else if (isInCheck()) {
                    // play the whole move and look at both kings
                    recordingHashes = false;
                    // makeMove writes the next ply's tables, move, castling state and en-passant
                    // file, and unmakeMove rolls them all back by lowering ply; with
                    // recordingHashes false the hash arrays are untouched. Neither call changes
                    // moveCount, so the buffer position survives the trial.
                    makeMove(realMove);
                    // whiteToMove true here means black made the move. The move is illegal if the
                    // black king is now attacked. If instead the white king is attacked, the move
                    // gives check and is stored with the check flag. Only this branch marks
                    // checking moves; moves tested elsewhere are stored unchanged.
                    if (whiteToMove) {
                        if (whiteAttacks[blackKingRow][blackKingCol] > 0)
                            storedMove = -1;
                        else if (blackAttacks[whiteKingRow][whiteKingCol] > 0)
                            storedMove = MoveCode.withCheckFlag(realMove); // the move gives check
                    }
                    else {
                        if (blackAttacks[whiteKingRow][whiteKingCol] > 0)
                            storedMove = -1;
                        else if (whiteAttacks[blackKingRow][blackKingCol] > 0)
                            storedMove = MoveCode.withCheckFlag(realMove); // the move gives check
                    }
                    // The undo comes before recordingHashes is restored and before the buffer
                    // write, so the generator resumes its board walk on the unchanged position and
                    // ply.
                    unmakeMove();
                    recordingHashes = true;
                    break test;
                }

                // put the move on the board only, look for a slider reaching the king, then take it back
                if (!MoveCode.hasPromotion(realMove) && !MoveCode.isCastleMove(realMove)
                        && !MoveCode.isEnPassant(realMove)) {
                    // Only the board changes in this path: attack tables, king fields, ply and
                    // side stay as they were. This is why the ray walk starts from kingRow and
                    // kingCol as chosen above rather than from the stored king fields.
                    board[MoveCode.getSourceRank(realMove)][MoveCode.getSourceFile(realMove)] = 0;
                    board[MoveCode.getTargetRank(realMove)][MoveCode.getTargetFile(realMove)] = MoveCode.getPiece(realMove);
                }
                else if (MoveCode.isCastleMove(realMove)) {
                    board[MoveCode.getSourceRank(realMove)][MoveCode.getSourceFile(realMove)] = 0;
                    board[MoveCode.getTargetRank(realMove)][MoveCode.getTargetFile(realMove)] = MoveCode.getPiece(realMove);
                    if (MoveCode.getTargetFile(realMove) == 4) {
                        // The same castling placement as makeMove, with whiteToMove still naming
                        // the mover, so white gets rook code 8.
                        board[MoveCode.getTargetRank(realMove)][5] = whiteToMove ? 8 : 9;
                        board[MoveCode.getTargetRank(realMove)][2] = 0;
                    }
                    else {
                        board[MoveCode.getTargetRank(realMove)][7] = whiteToMove ? 8 : 9;
                        board[MoveCode.getTargetRank(realMove)][9] = 0;
                    }
                }
                else if (MoveCode.hasPromotion(realMove)) {
                    board[MoveCode.getSourceRank(realMove)][MoveCode.getSourceFile(realMove)] = 0;
                    board[MoveCode.getTargetRank(realMove)][MoveCode.getTargetFile(realMove)] = MoveCode.getPromotion(realMove);
                }
                else { // en-passant
                    board[MoveCode.getSourceRank(realMove)][MoveCode.getSourceFile(realMove)] = 0;
                    board[MoveCode.getTargetRank(realMove)][MoveCode.getTargetFile(realMove)] = MoveCode.getPiece(realMove);
                    board[MoveCode.getSourceRank(realMove)][MoveCode.getTargetFile(realMove)] = 0;
                }

                // Only sliders can newly reach the king after the move; pawn and knight attacks on
                // a king's target square were already rejected through the attack tables, and
                // another piece's move cannot create them.
                boolean legal;
                if (whiteToMove) {
                    // The first line found with an enemy slider decides the move, so later
                    // directions are skipped.
                    if (blackDiagonalRay(kingRow, kingCol, 1, 1))
                        legal = false;
                    else if (blackDiagonalRay(kingRow, kingCol, 1, -1))
                        legal = false;
                    else if (blackDiagonalRay(kingRow, kingCol, -1, 1))
                        legal = false;
                    else if (blackDiagonalRay(kingRow, kingCol, -1, -1))
                        legal = false;
                    else if (blackStraightRay(kingRow, kingCol, 0, 1))
                        legal = false;
                    else if (blackStraightRay(kingRow, kingCol, 0, -1))
                        legal = false;
                    else if (blackStraightRay(kingRow, kingCol, 1, 0))
                        legal = false;
                    else if (blackStraightRay(kingRow, kingCol, -1, 0))
                        legal = false;

                    else legal = true;
                }
                else {
                    if (whiteDiagonalRay(kingRow, kingCol, 1, 1))
                        legal = false;
                    else if (whiteDiagonalRay(kingRow, kingCol, 1, -1))
                        legal = false;
                    else if (whiteDiagonalRay(kingRow, kingCol, -1, 1))
                        legal = false;
                    else if (whiteDiagonalRay(kingRow, kingCol, -1, -1))
                        legal = false;
                    else if (whiteStraightRay(kingRow, kingCol, 0, 1))
                        legal = false;
                    else if (whiteStraightRay(kingRow, kingCol, 0, -1))
                        legal = false;
                    else if (whiteStraightRay(kingRow, kingCol, 1, 0))
                        legal = false;
                    else if (whiteStraightRay(kingRow, kingCol, -1, 0))
                        legal = false;
                    else legal = true;
                }
                // The placement is undone before the buffer write, so the generator continues on
                // the same board it was walking.
                takeBackPlacement(realMove);
                if (!legal)
                    storedMove = -1;
            }
        }
        // -1 marks a rejected move and is never appended; the generators also write -1 after the
        // last accepted move as the terminator.
        if (storedMove >= 0) buffer[moveCount++] = storedMove;
    }

    /**
     * Returns the number of moves written and sets buffer[count] to -1. En-passant captures and
     * pawn captures and promotions are always tried. A king capture is tried only on an undefended
     * square. Any other capture of a cheaper piece, as decided by isLesserValue, is tried only
     * when the mover has more attackers on the square than the opponent has defenders.
     */
    public final int generateCaptures(int[] buffer) {
        // Like generateAllMoves(), but only captures and queen promotions are passed
        // to addIfLegal()...

        int[][] mine = null, opponents;
        // Reset before any addIfLegal call, since addIfLegal appends at moveCount.
        moveCount = 0;
        int move;

        /*-----------------CHECKING THE EN-PASSANT POSSIBILITIES------*/
        if (this.ply > 2) {
            // we need only check one square for whether the move was
            // a pawn double-move...
            move = moveHistory[this.ply - 1];
            // A black pawn that just moved from row 8 to row 6 can be taken by a white pawn beside
            // it on row 6. The capture is built with encodeEnPassant from the capturing pawn's file
            // and the file of the pawn that moved. At ply 2 the only move so far is white's first,
            // and no black pawn can stand beside it, so starting at ply 3 loses nothing.
            if (whiteToMove) {
                if (MoveCode.getTargetRank(move) == 6
                        && MoveCode.getSourceRank(move) == 8
                        && MoveCode.getPiece(move) == 3) {
                    if (board[MoveCode.getTargetRank(move)][MoveCode.getTargetFile(move) - 1] == 2)
                        addIfLegal(buffer, MoveCode.encodeEnPassant(whiteToMove, MoveCode.getTargetFile(move) - 1, MoveCode.getTargetFile(move)));
                    if (board[MoveCode.getTargetRank(move)][MoveCode.getTargetFile(move) + 1] == 2)
                        addIfLegal(buffer, MoveCode.encodeEnPassant(whiteToMove, MoveCode.getTargetFile(move) + 1, MoveCode.getTargetFile(move)));
                }
            }
            else {
                if (MoveCode.getTargetRank(move) == 5
                        && MoveCode.getSourceRank(move) == 3
                        && MoveCode.getPiece(move) == 2) {
                    if (board[MoveCode.getTargetRank(move)][MoveCode.getTargetFile(move) - 1] == 3)
                        addIfLegal(buffer, MoveCode.encodeEnPassant(whiteToMove, MoveCode.getTargetFile(move) - 1, MoveCode.getTargetFile(move)));
                    if (board[MoveCode.getTargetRank(move)][MoveCode.getTargetFile(move) + 1] == 3)
                        addIfLegal(buffer, MoveCode.encodeEnPassant(whiteToMove, MoveCode.getTargetFile(move) + 1, MoveCode.getTargetFile(move)));
                }
            }
        }

        // mine and opponents alias the current tables so that the same filtering code serves both
        // colours.
        if (whiteToMove) {
            mine = whiteAttacks;
            opponents = blackAttacks;
        }
        else {
            mine = blackAttacks;
            opponents = whiteAttacks;
        }

        /*--------------CHECKING THE PIECE MOVES------------*/
        for (int row = 2; row < 10; row++)
            for (int col = 2; col < 10; col++)
                if (isWhitePiece(board[row][col]) == whiteToMove) {
                    switch (board[row][col]) {
                        case 2: // white pawn
                            // Below row 8 a white pawn only captures here, without quiet pushes.
                            // On row 8 every move is a promotion, and only the queen (10) is
                            // offered, including the push to an empty square.
                            if (row < 8) {
                                if (isBlackPiece(board[row + 1][col - 1]))
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row + 1, col - 1, 2, board[row + 1][col - 1], 0));
                                if (isBlackPiece(board[row + 1][col + 1]))
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row + 1, col + 1, 2, board[row + 1][col + 1], 0));
                            }
                            else {
                                // promotion:
                                if (board[row + 1][col] == 0)
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row + 1, col, 2, 0, 10));
                                if (isBlackPiece(board[row + 1][col - 1]))
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row + 1, col - 1, 2, board[row + 1][col - 1], 10));
                                if (isBlackPiece(board[row + 1][col + 1]))
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row + 1, col + 1, 2, board[row + 1][col + 1], 10));
                            }
                            break;
                        case 3:
                            // black pawn
                            if (row > 3) {
                                if (isWhitePiece(board[row - 1][col - 1]))
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row - 1, col - 1, 3, board[row - 1][col - 1], 0));
                                if (isWhitePiece(board[row - 1][col + 1]))
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row - 1, col + 1, 3, board[row - 1][col + 1], 0));
                            }
                            else {
                                if (board[row - 1][col] == 0)
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row - 1, col, 3, 0, 11));
                                if (isWhitePiece(board[row - 1][col - 1]))
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row - 1, col - 1, 3, board[row - 1][col - 1], 11));
                                if (isWhitePiece(board[row - 1][col + 1]))
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row - 1, col + 1, 3, board[row - 1][col + 1], 11));
                            }
                            break;
                        case 4: // knights
                        case 5:
                            // isLesserValue(5, ...) uses code 5 only for its knight type, so the
                            // test is the same for both colours. A knight capture is always
                            // offered unless the victim is a pawn. A pawn is taken only when the
                            // mover has more attackers there than the opponent has defenders; for
                            // example one knight against one defending pawn, 1 against 1, is
                            // skipped.
                            if (hasEnemyPiece(row + 2, col - 1)
                                    && (!isLesserValue(5, board[row + 2][col - 1]) || mine[row + 2][col - 1] > opponents[row + 2][col - 1]))
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, row + 2, col - 1, board[row][col],
                                        board[row + 2][col - 1]));
                            if (hasEnemyPiece(row + 2, col + 1)
                                    && (!isLesserValue(5, board[row + 2][col + 1]) || mine[row + 2][col + 1] > opponents[row + 2][col + 1]))
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, row + 2, col + 1, board[row][col],
                                        board[row + 2][col + 1]));
                            if (hasEnemyPiece(row + 1, col - 2)
                                    && (!isLesserValue(5, board[row + 1][col - 2]) || mine[row + 1][col - 2] > opponents[row + 1][col - 2]))
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, row + 1, col - 2, board[row][col],
                                        board[row + 1][col - 2]));
                            if (hasEnemyPiece(row + 1, col + 2)
                                    && (!isLesserValue(5, board[row + 1][col + 2]) || mine[row + 1][col + 2] > opponents[row + 1][col + 2]))
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, row + 1, col + 2, board[row][col],
                                        board[row + 1][col + 2]));
                            if (hasEnemyPiece(row - 2, col - 1)
                                    && (!isLesserValue(5, board[row - 2][col - 1]) || mine[row - 2][col - 1] > opponents[row - 2][col - 1]))
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, row - 2, col - 1, board[row][col],
                                        board[row - 2][col - 1]));
                            if (hasEnemyPiece(row - 2, col + 1)
                                    && (!isLesserValue(5, board[row - 2][col + 1]) || mine[row - 2][col + 1] > opponents[row - 2][col + 1]))
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, row - 2, col + 1, board[row][col],
                                        board[row - 2][col + 1]));
                            if (hasEnemyPiece(row - 1, col - 2)
                                    && (!isLesserValue(5, board[row - 1][col - 2]) || mine[row - 1][col - 2] > opponents[row - 1][col - 2]))
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, row - 1, col - 2, board[row][col],
                                        board[row - 1][col - 2]));
                            if (hasEnemyPiece(row - 1, col + 2)
                                    && (!isLesserValue(5, board[row - 1][col + 2]) || mine[row - 1][col + 2] > opponents[row - 1][col + 2]))
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, row - 1, col + 2, board[row][col],
                                        board[row - 1][col + 2]));
                            break;
                        case 6:
                        case 7:
                            // step diagonally from top-left until we find an
                            // occupied square
                            // bishop
                            int k = row + 1;
                            int l = col - 1;
                            // The ray passes over empty squares and ends at the first enemy piece
                            // or at an own piece or the border. For a bishop, isLesserValue is
                            // true only for a pawn victim, so any other piece is offered at once
                            // and a pawn only with the attacker majority.
                            while (canStopAt(k, l)) {
                                if (board[k][l] != 0) {
                                    if (!isLesserValue(board[row][col], board[k][l])
                                            || mine[k][l] > opponents[k][l])
                                        addIfLegal(buffer, MoveCode.encodeMove(row, col,
                                                k, l, board[row][col], board[k][l]));
                                    break;
                                }
                                k++;
                                l--;
                            }
                            k = row + 1;
                            l = col + 1;
                            while (canStopAt(k, l)) {
                                if (board[k][l] != 0) {
                                    if (!isLesserValue(board[row][col], board[k][l])
                                            || mine[k][l] > opponents[k][l])
                                        addIfLegal(buffer, MoveCode
                                                .encodeMove(row, col, k, l, board[row][col],
                                                        board[k][l]));
                                    break;
                                }
                                k++;
                                l++;
                            }
                            k = row - 1;
                            l = col - 1;
                            while (canStopAt(k, l)) {
                                if (board[k][l] != 0) {
                                    if (!isLesserValue(board[row][col], board[k][l])
                                            || mine[k][l] > opponents[k][l])
                                        addIfLegal(buffer, MoveCode.encodeMove(row, col,
                                                k, l, board[row][col], board[k][l]));
                                    break;
                                }
                                k--;
                                l--;
                            }
                            k = row - 1;
                            l = col + 1;
                            while (canStopAt(k, l)) {
                                if (board[k][l] != 0) {
                                    if (!isLesserValue(board[row][col], board[k][l])
                                            || mine[k][l] > opponents[k][l])
                                        addIfLegal(buffer, MoveCode
                                                .encodeMove(row, col, k, l, board[row][col],
                                                        board[k][l]));
                                    break;
                                }
                                k--;
                                l++;
                            }
                            break;
                        case 8:
                        case 9:
                            // rook
                            k = row + 1;
                            l = col;
                            while (canStopAt(k, l)) {
                                if (board[k][l] != 0) {
                                    // For a rook, isLesserValue is true for every victim except a
                                    // rook or queen, so knights, bishops and pawns are offered
                                    // only where mine outnumbers opponents.
                                    if (!isLesserValue(board[row][col], board[k][l])
                                            || mine[k][l] > opponents[k][l])
                                        addIfLegal(buffer, MoveCode.encodeMove(row, col,
                                                k, l, board[row][col], board[k][l]));
                                    break;
                                }
                                k++;
                            }
                            k = row - 1;
                            l = col;
                            while (canStopAt(k, l)) {
                                if (board[k][l] != 0) {
                                    if (!isLesserValue(board[row][col], board[k][l])
                                            || mine[k][l] > opponents[k][l])
                                        addIfLegal(buffer, MoveCode
                                                .encodeMove(row, col, k, l, board[row][col],
                                                        board[k][l]));
                                    break;
                                }
                                k--;
                            }
                            k = row;
                            l = col - 1;
                            while (canStopAt(k, l)) {
                                if (board[k][l] != 0) {
                                    if (!isLesserValue(board[row][col], board[k][l])
                                            || mine[k][l] > opponents[k][l])
                                        addIfLegal(buffer, MoveCode.encodeMove(row, col,
                                                k, l, board[row][col], board[k][l]));
                                    break;
                                }
                                l--;
                            }
                            k = row;
                            l = col + 1;
                            while (canStopAt(k, l)) {
                                if (board[k][l] != 0) {
                                    if (!isLesserValue(board[row][col], board[k][l])
                                            || mine[k][l] > opponents[k][l])
                                        addIfLegal(buffer, MoveCode
                                                .encodeMove(row, col, k, l, board[row][col],
                                                        board[k][l]));
                                    break;
                                }
                                l++;
                            }
                            break;
                        case 10:
                        case 11:
                            // The queen combines the bishop and rook moves
                            // queen

                            k = row + 1;
                            l = col;
                            // For the queen only a queen victim passes unconditionally; every
                            // other victim needs the attacker majority, and the rook rays are
                            // walked before the bishop rays.
                            while (canStopAt(k, l)) {
                                if (board[k][l] != 0) {
                                    if (!isLesserValue(board[row][col], board[k][l])
                                            || mine[k][l] > opponents[k][l])
                                        addIfLegal(buffer, MoveCode.encodeMove(row, col,
                                                k, l, board[row][col], board[k][l]));
                                    break;
                                }
                                k++;
                            }
                            k = row - 1;
                            l = col;
                            while (canStopAt(k, l)) {
                                if (board[k][l] != 0) {
                                    if (!isLesserValue(board[row][col], board[k][l])
                                            || mine[k][l] > opponents[k][l])
                                        addIfLegal(buffer, MoveCode
                                                .encodeMove(row, col, k, l, board[row][col],
                                                        board[k][l]));
                                    break;
                                }
                                k--;
                            }
                            k = row;
                            l = col - 1;
                            while (canStopAt(k, l)) {
                                if (board[k][l] != 0) {
                                    if (!isLesserValue(board[row][col], board[k][l])
                                            || mine[k][l] > opponents[k][l])
                                        addIfLegal(buffer, MoveCode.encodeMove(row, col,
                                                k, l, board[row][col], board[k][l]));
                                    break;
                                }
                                l--;
                            }
                            k = row;
                            l = col + 1;
                            while (canStopAt(k, l)) {
                                if (board[k][l] != 0) {
                                    if (!isLesserValue(board[row][col], board[k][l])
                                            || mine[k][l] > opponents[k][l])
                                        addIfLegal(buffer, MoveCode
                                                .encodeMove(row, col, k, l, board[row][col],
                                                        board[k][l]));
                                    break;
                                }
                                l++;
                            }
                            // queen bishop moves
                            k = row + 1;
                            l = col - 1;
                            while (canStopAt(k, l)) {
                                if (board[k][l] != 0) {
                                    if (!isLesserValue(board[row][col], board[k][l])
                                            || mine[k][l] > opponents[k][l])
                                        addIfLegal(buffer, MoveCode.encodeMove(row, col,
                                                k, l, board[row][col], board[k][l]));
                                    break;
                                }
                                k++;
                                l--;
                            }
                            k = row + 1;
                            l = col + 1;
                            while (canStopAt(k, l)) {
                                if (board[k][l] != 0) {
                                    if (!isLesserValue(board[row][col], board[k][l])
                                            || mine[k][l] > opponents[k][l])
                                        addIfLegal(buffer, MoveCode
                                                .encodeMove(row, col, k, l, board[row][col],
                                                        board[k][l]));
                                    break;
                                }
                                k++;
                                l++;
                            }
                            k = row - 1;
                            l = col - 1;
                            while (canStopAt(k, l)) {
                                if (board[k][l] != 0) {
                                    if (!isLesserValue(board[row][col], board[k][l])
                                            || mine[k][l] > opponents[k][l])
                                        addIfLegal(buffer, MoveCode.encodeMove(row, col,
                                                k, l, board[row][col], board[k][l]));
                                    break;
                                }
                                k--;
                                l--;
                            }
                            k = row - 1;
                            l = col + 1;
                            while (canStopAt(k, l)) {
                                if (board[k][l] != 0) {
                                    if (!isLesserValue(board[row][col], board[k][l])
                                            || mine[k][l] > opponents[k][l])
                                        addIfLegal(buffer, MoveCode
                                                .encodeMove(row, col, k, l, board[row][col],
                                                        board[k][l]));
                                    break;
                                }
                                k--;
                                l++;
                            }
                            break;
                        case 12:
                            // The king captures only pieces whose square the opponent does not
                            // attack, since a nonzero count means the piece is defended and taking
                            // it would leave the king attacked.
                            k = row;
                            l = col;
                            // white king
                            if (hasEnemyPiece(k + 1, l) && blackAttacks[k + 1][l] == 0)
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k + 1,
                                        l, board[row][col], board[k + 1][l]));
                            if (hasEnemyPiece(k + 1, l + 1)
                                    && blackAttacks[k + 1][l + 1] == 0)
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k + 1,
                                        l + 1, board[row][col], board[k + 1][l + 1]));
                            if (hasEnemyPiece(k + 1, l - 1)
                                    && blackAttacks[k + 1][l - 1] == 0)
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k + 1,
                                        l - 1, board[row][col], board[k + 1][l - 1]));
                            if (hasEnemyPiece(k, l + 1)
                                    && blackAttacks[k][l + 1] == 0)
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k,
                                        l + 1, board[row][col], board[k][l + 1]));
                            if (hasEnemyPiece(k, l - 1)
                                    && blackAttacks[k][l - 1] == 0)
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k,
                                        l - 1, board[row][col], board[k][l - 1]));
                            if (hasEnemyPiece(k - 1, l)
                                    && blackAttacks[k - 1][l] == 0)
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k - 1,
                                        l, board[row][col], board[k - 1][l]));
                            if (hasEnemyPiece(k - 1, l - 1)
                                    && blackAttacks[k - 1][l - 1] == 0)
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k - 1,
                                        l - 1, board[row][col], board[k - 1][l - 1]));
                            if (hasEnemyPiece(k - 1, l + 1)
                                    && blackAttacks[k - 1][l + 1] == 0)
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k - 1,
                                        l + 1, board[row][col], board[k - 1][l + 1]));
                            break;
                        case 13:
                            k = row;
                            l = col;
                            // BLACK KING moves
                            if (hasEnemyPiece(k + 1, l) && whiteAttacks[k + 1][l] == 0)
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k + 1,
                                        l, board[row][col], board[k + 1][l]));
                            if (hasEnemyPiece(k + 1, l + 1)
                                    && whiteAttacks[k + 1][l + 1] == 0)
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k + 1,
                                        l + 1, board[row][col], board[k + 1][l + 1]));
                            if (hasEnemyPiece(k + 1, l - 1)
                                    && whiteAttacks[k + 1][l - 1] == 0)
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k + 1,
                                        l - 1, board[row][col], board[k + 1][l - 1]));
                            if (hasEnemyPiece(k, l + 1)
                                    && whiteAttacks[k][l + 1] == 0)
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k,
                                        l + 1, board[row][col], board[k][l + 1]));
                            if (hasEnemyPiece(k, l - 1)
                                    && whiteAttacks[k][l - 1] == 0)
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k,
                                        l - 1, board[row][col], board[k][l - 1]));
                            if (hasEnemyPiece(k - 1, l)
                                    && whiteAttacks[k - 1][l] == 0)
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k - 1,
                                        l, board[row][col], board[k - 1][l]));
                            if (hasEnemyPiece(k - 1, l - 1)
                                    && whiteAttacks[k - 1][l - 1] == 0)
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k - 1,
                                        l - 1, board[row][col], board[k - 1][l - 1]));
                            if (hasEnemyPiece(k - 1, l + 1)
                                    && whiteAttacks[k - 1][l + 1] == 0)
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k - 1,
                                        l + 1, board[row][col], board[k - 1][l + 1]));
                            break;
                    }
                }
        // The list ends with -1 so callers can stop on it as well as use the returned count.
        buffer[moveCount] = -1;
        return moveCount;

    }

    /**
     * Compares by type, code >> 1, and returns true when the second piece counts as cheaper than
     * the first. For knight or bishop that means a pawn; for a rook, anything except a rook or
     * queen; for a queen, anything except a queen. A pawn or king as the first argument always
     * yields false, and any other first type prints an error and returns true.
     */
    private boolean isLesserValue(int firstType, int secondType) {
        // if the first piece has a lesser type value, return true
        secondType = secondType >> 1;
        // Example: rook (8) against bishop (7) gives first type 4 and second type 3, which is
        // neither 4 nor 5, so the result is true and the capture then needs the attacker majority.
        switch (firstType >> 1) {
            case 1:
                return false;
            case 2:
            case 3:
                if (secondType == 1) return true;
                else return false;
            case 4:
                if (secondType == 4 || secondType == 5) return false;
                return true;
            case 5:
                if (secondType == 5) return false;
                return true;
            case 6:
                return false;

            default:
                System.out.println("ERROR: lesserValue out of switch! " + pieceSymbols[firstType]);
                return true;
        }
    }

    /**
     * Decides from the moved piece standing on its target whether it attacks the opposing king.
     * Pawns test the two forward diagonals for the enemy king code, knights compare distances, and
     * sliders walk back from the king. Kings return false, and a check opened by the piece leaving
     * its source is not looked for. The knight and slider cases choose the enemy king by
     * whiteToMove, so they treat the side to move as the mover.
     */
    public final boolean givesCheck(int move) {

        int row = MoveCode.getTargetRank(move), col = MoveCode.getTargetFile(move);

        switch (MoveCode.getPiece(move)) {
            case 2:
                // These are the two squares a white pawn on the target would attack, one row up;
                // only the black king code 13 counts.
                if (board[row + 1][col + 1] == 13 || board[row + 1][col - 1] == 13)
                    return true;
                else return false;
            case 3:
                // Black mirror, one row down, looking for the white king code 12.
                if (board[row - 1][col + 1] == 12 || board[row - 1][col - 1] == 12)
                    return true;
                else return false;
            case 4:
            case 5:
                int xDist, yDist;

                if (whiteToMove) {
                    xDist = Math.abs(blackKingCol - col);
                    yDist = Math.abs(blackKingRow - row);
                }

                else {
                    xDist = Math.abs(whiteKingCol - col);
                    yDist = Math.abs(whiteKingRow - row);
                }

                // A knight step is a column and row distance of 2 and 1 or of 1 and 2. For example
                // a knight on [4][5] with the king on [6][6] gives distances 1 and 2, so the
                // result is true.
                if (xDist == 2 && yDist == 1 || xDist == 1 && yDist == 2) {
                    return true;
                }
                return false;

            case 6:
            case 7:
                // A bishop uses only the diagonal walk; the queen below tries the diagonal walk
                // first and then the straight one.
                return attacksKingDiagonally(row, col);
            case 8:
            case 9:
                return attacksKingStraight(row, col);
            case 10:
            case 11:
                if (attacksKingDiagonally(row, col) || attacksKingStraight(row, col)) return true;
                else return false;
            case 12:
            case 13:
            default:
                return false;
        }
    }

    /**
     * Returns true when (row, col) shares a diagonal with the opposing king and is the first
     * occupied square met walking from the king toward it. Equal row + col means the
     * anti-diagonal, where the column steps opposite to the row; equal row - col means the main
     * diagonal, where both step the same way. The walk always ends on a nonzero cell, at the
     * latest on the border.
     */
    private boolean attacksKingDiagonally(int row, int col) {
        int xFactor, yFactor;
        int lastAttackingRow, lastAttackingCol;
        int type = 0;
        if (whiteToMove) {
            // -1: anti-diagonal through the king, 1: main diagonal through the king
            if (row + col == blackKingRow + blackKingCol) type = -1;
            else if (row - col == blackKingRow - blackKingCol) type = 1;
            if (type == 0) return false;

            // walk from the king toward the piece to the first occupied square
            yFactor = blackKingRow > row ? -1 : 1;
            lastAttackingRow = blackKingRow + yFactor;
            lastAttackingCol = blackKingCol;
            // Example: black king on [9][6] and a piece on [6][3] share row - col = 3, so type is
            // 1 and yFactor is -1. The walk visits [8][5] and [7][4]; if both are empty it
            // continues, and the result is true only if it then stops on [6][3].
            if (type == 1) {
                xFactor = yFactor;
                lastAttackingCol += xFactor;
                while (board[lastAttackingRow][lastAttackingCol] == 0) {
                    lastAttackingRow += yFactor;
                    lastAttackingCol += xFactor;
                }
            }
            else {
                // On the anti-diagonal the column moves against the row: from a king on [9][6]
                // toward [7][8] the steps are [8][7] and then [7][8], where row + col stays 15.
                lastAttackingRow = blackKingRow + yFactor;
                lastAttackingCol = blackKingCol - yFactor;
                while (board[lastAttackingRow][lastAttackingCol] == 0) {
                    lastAttackingRow += yFactor;
                    lastAttackingCol -= yFactor;
                }
            }
            if (row == lastAttackingRow && col == lastAttackingCol) return true;
            else return false;
        }
        else {
            // -1: anti-diagonal through the king, 1: main diagonal through the king
            if (row + col == whiteKingRow + whiteKingCol) type = -1;
            else if (row - col == whiteKingRow - whiteKingCol) type = 1;
            if (type == 0) return false;

            // walk from the king toward the piece to the first occupied square
            yFactor = whiteKingRow > row ? -1 : 1;
            lastAttackingRow = whiteKingRow + yFactor;
            lastAttackingCol = whiteKingCol;
            if (type == 1) {
                xFactor = yFactor;
                lastAttackingCol += xFactor;
                while (board[lastAttackingRow][lastAttackingCol] == 0) {
                    lastAttackingRow += yFactor;
                    lastAttackingCol += xFactor;
                }
            }
            else {
                lastAttackingRow = whiteKingRow + yFactor;
                lastAttackingCol = whiteKingCol - yFactor;
                while (board[lastAttackingRow][lastAttackingCol] == 0) {
                    lastAttackingRow += yFactor;
                    lastAttackingCol -= yFactor;
                }
            }
            if (row == lastAttackingRow && col == lastAttackingCol) return true;
            else return false;
        }
    }

    /**
     * The same walk along the king's row or column: true when (row, col) is the first occupied
     * square reached from the opposing king. A square on neither line returns false at once.
     */
    private boolean attacksKingStraight(int row, int col) {
        int xFactor, yFactor;
        int lastAttackingRow, lastAttackingCol;
        if (whiteToMove) {
            if (row != blackKingRow && col != blackKingCol) return false;
            else if (row == blackKingRow) {
                // Step along the row toward the piece. For example a king on [9][6] and a piece on
                // [9][2] give xFactor -1, and the walk visits columns 5, 4, 3 and then 2 as long
                // as they are empty.
                xFactor = blackKingCol > col ? -1 : 1;
                lastAttackingRow = blackKingRow;
                lastAttackingCol = blackKingCol + xFactor;
                while (board[lastAttackingRow][lastAttackingCol] == 0)
                    lastAttackingCol += xFactor;
            }
            else {
                yFactor = blackKingRow > row ? -1 : 1;
                lastAttackingRow = blackKingRow + yFactor;
                lastAttackingCol = blackKingCol;
                while (board[lastAttackingRow][lastAttackingCol] == 0)
                    lastAttackingRow += yFactor;
            }
            if (row == lastAttackingRow && col == lastAttackingCol) return true;
        }
        else {
            if (row != whiteKingRow && col != whiteKingCol) return false;
            else if (row == whiteKingRow) {
                xFactor = whiteKingCol > col ? -1 : 1;
                lastAttackingRow = whiteKingRow;
                lastAttackingCol = whiteKingCol + xFactor;
                while (board[lastAttackingRow][lastAttackingCol] == 0)
                    lastAttackingCol += xFactor;
            }
            else {
                yFactor = whiteKingRow > row ? -1 : 1;
                lastAttackingRow = whiteKingRow + yFactor;
                lastAttackingCol = whiteKingCol;
                while (board[lastAttackingRow][lastAttackingCol] == 0)
                    lastAttackingRow += yFactor;
            }
            if (row == lastAttackingRow && col == lastAttackingCol) return true;
        }
        return false;
    }

    /**
     * Checks that a move code fits the current board rather than full chess legality. -1 fails.
     * The piece must belong to the side to move and stand on the source. The target must hold the
     * recorded extra code, 0 for a quiet move, except for en passant, whose target is empty. Piece
     * movement and king exposure are not examined.
     */
    public final boolean isLegalMove(int move) {
        if (move == -1) return false;

        if (isWhitePiece(MoveCode.getPiece(move)) != whiteToMove) return false;
        if (board[MoveCode.getSourceRank(move)][MoveCode.getSourceFile(move)] != MoveCode.getPiece(move)) return false;
        if (board[MoveCode.getTargetRank(move)][MoveCode.getTargetFile(move)] != MoveCode.getExtra(move)
                && !MoveCode.isEnPassant(move))
            return false;
        return true;
    }

    /**
     * Fills buffer with the moves of the side to move that addIfLegal accepts, ends it with -1 and
     * returns the count. The order is en passant, then castling, then pieces square by square from
     * row 2 upward. The buffer must have room for all moves plus the terminator.
     */
    public final int generateAllMoves(int[] buffer) {

        int[][] mine = null, opponents;
        moveCount = 0;
        int move;

        /*-----------------CHECKING THE EN-PASSANT POSSIBILITIES------*/
        if (this.ply > 2) {
            // we need only check one square for whether the move was
            // a pawn double-move...
            move = moveHistory[this.ply - 1];
            // The same en-passant test as in generateCaptures: the right is read only from the
            // latest move, so it lapses after one turn without any stored state.
            if (whiteToMove) {
                if (MoveCode.getTargetRank(move) == 6
                        && MoveCode.getSourceRank(move) == 8
                        && MoveCode.getPiece(move) == 3) {
                    if (board[MoveCode.getTargetRank(move)][MoveCode.getTargetFile(move) - 1] == 2)
                        addIfLegal(buffer,
                                MoveCode.encodeEnPassant(whiteToMove, MoveCode.getTargetFile(move) - 1,
                                        MoveCode.getTargetFile(move)));
                    if (board[MoveCode.getTargetRank(move)][MoveCode.getTargetFile(move) + 1] == 2)
                        addIfLegal(buffer,
                                MoveCode.encodeEnPassant(whiteToMove, MoveCode.getTargetFile(move) + 1,
                                        MoveCode.getTargetFile(move)));
                }
            }
            else {
                if (MoveCode.getTargetRank(move) == 5
                        && MoveCode.getSourceRank(move) == 3
                        && MoveCode.getPiece(move) == 2) {
                    if (board[MoveCode.getTargetRank(move)][MoveCode.getTargetFile(move) - 1] == 3)
                        addIfLegal(buffer,
                                MoveCode.encodeEnPassant(whiteToMove, MoveCode.getTargetFile(move) - 1,
                                        MoveCode.getTargetFile(move)));
                    if (board[MoveCode.getTargetRank(move)][MoveCode.getTargetFile(move) + 1] == 3)
                        addIfLegal(buffer,
                                MoveCode.encodeEnPassant(whiteToMove, MoveCode.getTargetFile(move) + 1,
                                        MoveCode.getTargetFile(move)));
                }
            }
        }
        /*----------CHECKING THE CASTLING MOVES--------*/
        if (castleRightA && whiteToMove) {
            // white short castle
            if (board[2][7] == 0 && board[2][8] == 0
                    && blackAttacks[2][6] == 0 && blackAttacks[2][7] == 0
                    && blackAttacks[2][8] == 0 && board[2][6] == 12)
                addIfLegal(buffer, MoveCode.encodeMove(2, 6, 2, 8,
                        12, 0));
        }
        // The long castle needs columns 3, 4 and 5 empty but only columns 6, 5 and 4 unattacked,
        // because the king travels from 6 to 4. Requiring column 6 unattacked forbids castling out
        // of check. The rook itself is not looked for; the right flag is cleared when it moves or
        // is captured, and the king must still stand on [2][6].
        if (castleRightB && whiteToMove) {
            // white long castle
            if (board[2][3] == 0 && board[2][4] == 0
                    && board[2][5] == 0 && blackAttacks[2][6] == 0
                    && blackAttacks[2][5] == 0 && blackAttacks[2][4] == 0
                    && board[2][6] == 12)
                addIfLegal(buffer, MoveCode.encodeMove(2, 6, 2, 4,
                        12, 0));
        }
        // Black's castles mirror white's on row 9, checked against the white attack table and
        // requiring the black king on [9][6].
        if (castleRightC && !whiteToMove) {
            // black short castle
            if (board[9][7] == 0 && board[9][8] == 0
                    && whiteAttacks[9][6] == 0 && whiteAttacks[9][7] == 0
                    && whiteAttacks[9][8] == 0 && board[9][6] == 13)
                addIfLegal(buffer, MoveCode.encodeMove(9, 6, 9, 8,
                        13, 0));
        }
        if (castleRightD && !whiteToMove) {
            // black long castle
            if (board[9][3] == 0 && board[9][4] == 0
                    && board[9][5] == 0 && whiteAttacks[9][6] == 0
                    && whiteAttacks[9][5] == 0 && whiteAttacks[9][4] == 0
                    && board[9][6] == 13)
                addIfLegal(buffer, MoveCode.encodeMove(9, 6, 9, 4,
                        13, 0));
        }

        /*-----------------CHECKING THE PIECE MOVES------------*/
        for (int row = 2; row < 10; row++)
            for (int col = 2; col < 10; col++) {
                if (isWhitePiece(board[row][col]) == whiteToMove) {
                    switch (board[row][col]) {
                        case 2:
                            // white pawn
                            if (row < 8) {
                                // A double push starts only from row 3, white's pawn row, and
                                // needs both squares ahead empty, which the enclosing test and the
                                // row + 2 test together ensure.
                                if (board[row + 1][col] == 0) {
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, row + 1,
                                            col, 2, 0));
                                    if (row == 3 && board[row + 2][col] == 0)
                                        addIfLegal(buffer, MoveCode.encodeMove(row, col, row + 2,
                                                col, 2, 0));
                                }
                                if (isBlackPiece(board[row + 1][col - 1]))
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, row + 1,
                                            col - 1, 2, board[row + 1][col - 1]));
                                if (isBlackPiece(board[row + 1][col + 1]))
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, row + 1,
                                            col + 1, 2, board[row + 1][col + 1]));
                            }
                            else {
                                // white pawn promotion: queen, rook, knight, bishop
                                if (board[row + 1][col] == 0) {
                                    // On row 8 the push and each capture produce four promotions
                                    // in the order queen 10, rook 8, knight 4, bishop 6.
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row + 1, col,
                                            2, 0, 10));
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row + 1, col,
                                            2, 0, 8));
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row + 1, col,
                                            2, 0, 4));
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row + 1, col,
                                            2, 0, 6));
                                }
                                if (isBlackPiece(board[row + 1][col - 1])) {
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row + 1, col - 1,
                                            2, board[row + 1][col - 1], 10));
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row + 1, col - 1,
                                            2, board[row + 1][col - 1], 8));
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row + 1, col - 1,
                                            2, board[row + 1][col - 1], 4));
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row + 1, col - 1,
                                            2, board[row + 1][col - 1], 6));
                                }
                                if (isBlackPiece(board[row + 1][col + 1])) {
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row + 1, col + 1, 2, board[row + 1][col + 1], 10));
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row + 1, col + 1, 2, board[row + 1][col + 1], 8));
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row + 1, col + 1, 2, board[row + 1][col + 1], 4));
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row + 1, col + 1, 2, board[row + 1][col + 1], 6));
                                }

                            }
                            break;
                        case 3:
                            // black pawn
                            if (row > 3) {
                                // Black pawns move down the rows: the double push starts on row 8
                                // and needs rows 7 and 6 empty.
                                if (board[row - 1][col] == 0) {
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, row - 1,
                                            col, 3, 0));
                                    if (row == 8 && board[row - 2][col] == 0)
                                        addIfLegal(buffer, MoveCode.encodeMove(row, col, row - 2,
                                                col, 3, 0));
                                }

                                if (isWhitePiece(board[row - 1][col - 1]))
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, row - 1,
                                            col - 1, 3, board[row - 1][col - 1]));
                                if (isWhitePiece(board[row - 1][col + 1]))
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, row - 1,
                                            col + 1, 3, board[row - 1][col + 1]));
                            }
                            else {
                                // black pawn promotion: queen, rook, knight, bishop
                                if (board[row - 1][col] == 0) {
                                    // Black promotions on row 2 use the black codes in the same
                                    // order: queen 11, rook 9, knight 5, bishop 7.
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row - 1, col,
                                            3, 0, 11));
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row - 1, col,
                                            3, 0, 9));
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row - 1, col,
                                            3, 0, 5));
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row - 1, col,
                                            3, 0, 7));
                                }
                                if (isWhitePiece(board[row - 1][col - 1])) {
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row - 1, col - 1,
                                            3, board[row - 1][col - 1], 11));
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row - 1, col - 1,
                                            3, board[row - 1][col - 1], 9));
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row - 1, col - 1,
                                            3, board[row - 1][col - 1], 5));
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row - 1, col - 1,
                                            3, board[row - 1][col - 1], 7));
                                }
                                if (isWhitePiece(board[row - 1][col + 1])) {
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row - 1, col + 1, 3, board[row - 1][col + 1], 11));
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row - 1, col + 1, 3, board[row - 1][col + 1], 9));
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row - 1, col + 1, 3, board[row - 1][col + 1], 5));
                                    addIfLegal(buffer, MoveCode.encodeMoveWithPromotion(row, col, row - 1, col + 1, 3, board[row - 1][col + 1], 7));
                                }
                            }
                            break;
                        case 4: // knights
                        case 5:
                            // canStopAt filters out own pieces and border cells; a knight offset
                            // of two from an edge square lands in the two-deep border, so no
                            // bounds check is needed.
                            if (canStopAt(row + 2, col - 1))
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, row + 2,
                                        col - 1, board[row][col], board[row + 2][col - 1]));
                            if (canStopAt(row + 2, col + 1))
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, row + 2,
                                        col + 1, board[row][col], board[row + 2][col + 1]));
                            if (canStopAt(row + 1, col - 2))
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, row + 1,
                                        col - 2, board[row][col], board[row + 1][col - 2]));
                            if (canStopAt(row + 1, col + 2))
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, row + 1,
                                        col + 2, board[row][col], board[row + 1][col + 2]));

                            if (canStopAt(row - 2, col - 1))
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, row - 2,
                                        col - 1, board[row][col], board[row - 2][col - 1]));
                            if (canStopAt(row - 2, col + 1))
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, row - 2,
                                        col + 1, board[row][col], board[row - 2][col + 1]));
                            if (canStopAt(row - 1, col - 2))
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, row - 1,
                                        col - 2, board[row][col], board[row - 1][col - 2]));
                            if (canStopAt(row - 1, col + 2))
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, row - 1,
                                        col + 2, board[row][col], board[row - 1][col + 2]));
                            break;

                        case 6:
                        case 7:

                            // step diagonally from top-left until we find an
                            // occupied square

                            // bishop
                            int k = row + 1;
                            int l = col - 1;
                            // Each reachable square is offered, whether empty or enemy. The loop
                            // breaks right after offering an enemy piece, and canStopAt ends it at
                            // an own piece or the border.
                            while (canStopAt(k, l)) {
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k, l,
                                        board[row][col], board[k][l]));
                                if (board[k][l] != 0)
                                    break;
                                k++;
                                l--;
                            }
                            k = row + 1;
                            l = col + 1;
                            while (canStopAt(k, l)) {
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k, l,
                                        board[row][col], board[k][l]));
                                if (board[k][l] != 0)
                                    break;
                                k++;
                                l++;
                            }
                            k = row - 1;
                            l = col - 1;
                            while (canStopAt(k, l)) {
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k, l,
                                        board[row][col], board[k][l]));
                                if (board[k][l] != 0)
                                    break;
                                k--;
                                l--;
                            }
                            k = row - 1;
                            l = col + 1;
                            while (canStopAt(k, l)) {
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k, l,
                                        board[row][col], board[k][l]));
                                if (board[k][l] != 0)
                                    break;
                                k--;
                                l++;
                            }
                            break;
                        case 8:
                        case 9:

                            // rook
                            k = row + 1;
                            l = col;
                            while (canStopAt(k, l)) {
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k, l,
                                        board[row][col], board[k][l]));
                                if (board[k][l] != 0)
                                    break;
                                k++;
                            }
                            k = row - 1;
                            l = col;
                            while (canStopAt(k, l)) {
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k, l,
                                        board[row][col], board[k][l]));
                                if (board[k][l] != 0)
                                    break;
                                k--;
                            }
                            k = row;
                            l = col - 1;
                            while (canStopAt(k, l)) {
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k, l,
                                        board[row][col], board[k][l]));
                                if (board[k][l] != 0)
                                    break;
                                l--;
                            }
                            k = row;
                            l = col + 1;
                            while (canStopAt(k, l)) {
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k, l,
                                        board[row][col], board[k][l]));
                                if (board[k][l] != 0)
                                    break;
                                l++;
                            }

                            break;

                        // The queen walks the four rook rays and then the four bishop rays, so its
                        // moves appear in the buffer in that order.
                        case 10:
                        case 11:
                            // The queen combines the bishop and rook moves

                            // queen
                            k = row + 1;
                            l = col;
                            while (canStopAt(k, l)) {
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k, l,
                                        board[row][col], board[k][l]));
                                if (board[k][l] != 0)
                                    break;
                                k++;
                            }
                            k = row - 1;
                            l = col;
                            while (canStopAt(k, l)) {
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k, l,
                                        board[row][col], board[k][l]));
                                if (board[k][l] != 0)
                                    break;
                                k--;
                            }
                            k = row;
                            l = col - 1;
                            while (canStopAt(k, l)) {
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k, l,
                                        board[row][col], board[k][l]));
                                if (board[k][l] != 0)
                                    break;
                                l--;
                            }
                            k = row;
                            l = col + 1;
                            while (canStopAt(k, l)) {
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k, l,
                                        board[row][col], board[k][l]));
                                if (board[k][l] != 0)
                                    break;
                                l++;
                            }

                            // queen bishop moves
                            k = row + 1;
                            l = col - 1;
                            while (canStopAt(k, l)) {
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k, l,
                                        board[row][col], board[k][l]));
                                if (board[k][l] != 0)
                                    break;
                                k++;
                                l--;
                            }
                            k = row + 1;
                            l = col + 1;
                            while (canStopAt(k, l)) {
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k, l,
                                        board[row][col], board[k][l]));
                                if (board[k][l] != 0)
                                    break;
                                k++;
                                l++;
                            }
                            k = row - 1;
                            l = col - 1;
                            while (canStopAt(k, l)) {
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k, l,
                                        board[row][col], board[k][l]));
                                if (board[k][l] != 0)
                                    break;
                                k--;
                                l--;
                            }
                            k = row - 1;
                            l = col + 1;
                            while (canStopAt(k, l)) {
                                addIfLegal(buffer, MoveCode.encodeMove(row, col, k, l,
                                        board[row][col], board[k][l]));
                                if (board[k][l] != 0)
                                    break;
                                k--;
                                l++;
                            }
                            break;
                        case 12:
                            // white king: only squares black does not attack
                            k = row;
                            l = col;

                            // The table filter sees only the current attacks. Squares shielded by
                            // the king itself on a slider line are caught later by addIfLegal,
                            // which in check tests a king move from its target square.
                            if (canStopAt(k + 1, l)) {
                                if (blackAttacks[k + 1][l] == 0)
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, k + 1,
                                            l, board[row][col], board[k + 1][l]));
                            }

                            if (canStopAt(k + 1, l + 1)) {
                                if (blackAttacks[k + 1][l + 1] == 0)
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, k + 1,
                                            l + 1, board[row][col], board[k + 1][l + 1]));
                            }
                            if (canStopAt(k + 1, l - 1)) {
                                if (blackAttacks[k + 1][l - 1] == 0)
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, k + 1,
                                            l - 1, board[row][col], board[k + 1][l - 1]));
                            }
                            if (canStopAt(k, l + 1)) {
                                if (blackAttacks[k][l + 1] == 0)
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, k,
                                            l + 1, board[row][col], board[k][l + 1]));
                            }
                            if (canStopAt(k, l - 1)) {
                                if (blackAttacks[k][l - 1] == 0)
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, k,
                                            l - 1, board[row][col], board[k][l - 1]));
                            }
                            if (canStopAt(k - 1, l)) {
                                if (blackAttacks[k - 1][l] == 0)
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, k - 1,
                                            l, board[row][col], board[k - 1][l]));
                            }
                            if (canStopAt(k - 1, l - 1)) {
                                if (blackAttacks[k - 1][l - 1] == 0)
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, k - 1,
                                            l - 1, board[row][col], board[k - 1][l - 1]));
                            }
                            if (canStopAt(k - 1, l + 1)) {
                                if (blackAttacks[k - 1][l + 1] == 0)
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, k - 1,
                                            l + 1, board[row][col], board[k - 1][l + 1]));
                            }
                            break;
                        case 13:
                            // black king: only squares white does not attack
                            k = row;
                            l = col;

                            if (canStopAt(k + 1, l)) {
                                if (whiteAttacks[k + 1][l] == 0)
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, k + 1,
                                            l, board[row][col], board[k + 1][l]));
                            }

                            if (canStopAt(k + 1, l + 1)) {
                                if (whiteAttacks[k + 1][l + 1] == 0)
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, k + 1,
                                            l + 1, board[row][col], board[k + 1][l + 1]));
                            }
                            if (canStopAt(k + 1, l - 1)) {
                                if (whiteAttacks[k + 1][l - 1] == 0)
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, k + 1,
                                            l - 1, board[row][col], board[k + 1][l - 1]));
                            }
                            if (canStopAt(k, l + 1)) {
                                if (whiteAttacks[k][l + 1] == 0)
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, k,
                                            l + 1, board[row][col], board[k][l + 1]));
                            }
                            if (canStopAt(k, l - 1)) {
                                if (whiteAttacks[k][l - 1] == 0)
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, k,
                                            l - 1, board[row][col], board[k][l - 1]));
                            }
                            if (canStopAt(k - 1, l)) {
                                if (whiteAttacks[k - 1][l] == 0)
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, k - 1,
                                            l, board[row][col], board[k - 1][l]));
                            }
                            if (canStopAt(k - 1, l - 1)) {
                                if (whiteAttacks[k - 1][l - 1] == 0)
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, k - 1,
                                            l - 1, board[row][col], board[k - 1][l - 1]));
                            }
                            if (canStopAt(k - 1, l + 1)) {
                                if (whiteAttacks[k - 1][l + 1] == 0)
                                    addIfLegal(buffer, MoveCode.encodeMove(row, col, k - 1,
                                            l + 1, board[row][col], board[k - 1][l + 1]));
                            }
                            break;
                    }
                }
            }
        // The terminator goes right after the last accepted move.
        buffer[moveCount] = -1;
        return moveCount;
    }

    /**
     * Uses the king and tables of the side to move. When that side attacks (row, col), the method
     * returns false unless the opponent also attacks the square, the square is within one king
     * step of this side's king, and exactly one own piece attacks it. It then returns false if the
     * king has any adjacent empty or enemy square the opponent does not attack, and true
     * otherwise.
     */
    public final boolean isSafeKingSquare(int row, int col) {
        // king and attack tables of the side to move and of its opponent
        int kingRow, kingCol;
        int enemyAttacks[][], myAttacks[][];
        if (whiteToMove) {
            kingRow = whiteKingRow;
            kingCol = whiteKingCol;
            enemyAttacks = blackAttacks;
            myAttacks = whiteAttacks;
        }
        else {
            kingRow = blackKingRow;
            kingCol = blackKingCol;
            enemyAttacks = whiteAttacks;
            myAttacks = blackAttacks;
        }

        // Example: white king on [2][6], and [3][7] attacked once by white and once by black,
        // passes on to the neighbour scan; the same square attacked twice by white returns false
        // here.
        if (myAttacks[row][col] > 0) {
            if (enemyAttacks[row][col] == 0)
                return false;
            else if (Math.max(Math.abs(row - kingRow),
                    Math.abs(col - kingCol)) > 1)
                return false;
            else if (myAttacks[row][col] > 1)
                return false;
        }
        // false as soon as the king has a square next to it that the opponent does not attack
        if (canStopAt(kingRow + 1, kingCol))
            if (enemyAttacks[kingRow + 1][kingCol] == 0)
                return false;
        // canStopAt skips own pieces and the border, so only squares the king could step onto can
        // make the result false.
        if (canStopAt(kingRow + 1, kingCol + 1))
            if (enemyAttacks[kingRow + 1][kingCol + 1] == 0)
                return false;
        if (canStopAt(kingRow + 1, kingCol - 1))
            if (enemyAttacks[kingRow + 1][kingCol - 1] == 0)
                return false;
        if (canStopAt(kingRow, kingCol + 1))
            if (enemyAttacks[kingRow][kingCol + 1] == 0)
                return false;
        if (canStopAt(kingRow, kingCol - 1))
            if (enemyAttacks[kingRow][kingCol - 1] == 0)
                return false;
        if (canStopAt(kingRow - 1, kingCol))
            if (enemyAttacks[kingRow - 1][kingCol] == 0)
                return false;
        if (canStopAt(kingRow - 1, kingCol - 1))
            if (enemyAttacks[kingRow - 1][kingCol - 1] == 0)
                return false;
        if (canStopAt(kingRow - 1, kingCol + 1))
            if (enemyAttacks[kingRow - 1][kingCol + 1] == 0)
                return false;
        // Reached only when every available neighbour square is attacked, which includes the case
        // where no neighbour square is available at all.
        return true;
    }

}
