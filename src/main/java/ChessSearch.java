/*
 * Picks a move for the side to move by iterative-deepening alpha-beta search. All search state is
 * held in static fields that the root loop, alphaBeta, quiesce and the move-ordering helpers
 * share. The constructor must run first, because it builds the transposition table and the
 * quiescence cache. run then either searches to searchDepth with no time limit or, once
 * setTimeControl has been called, derives a contempt value and a time budget before calling
 * findBestMove. Each iteration runs an inlined root copy of alphaBeta, which recurses into quiesce
 * at the horizon, and every node reads and writes the tables and orders moves through
 * pickCandidate or scoreMoves. The board is changed in place, so each makeMove is paired with
 * unmakeMove, and the null move flips and restores the side to move and its hash.
 */
import java.util.Arrays;
import java.util.Random;

public final class ChessSearch implements Runnable {

    /**
     * Settings passed to the constructor; its flags switch the book, null move, futility pruning,
     * late reductions and principal-variation search on or off, and contempt and hash size are
     * read from it.
     */
    private static Settings context;
    /**
     * Position shared by every method; the search mutates it in place, and every path undoes its
     * moves with unmakeMove before returning.
     */
    private static ChessBoard board;
    /**
     * Best root move of the current search, -1 until some root move raises alpha or fails high;
     * after an interrupted iteration it still holds what that iteration last chose.
     */
    private static int bestMove;
    /**
     * Move that led into the node being entered; alphaBeta and quiesce read it for repetition,
     * extension and promotion tests, so it must be set before each makeMove and recursive call.
     */
    private static int currentMove;
    /**
     * Move reported to callers: set from a book or forced move, or from bestMove after each
     * finished iteration and when the search ends.
     */
    public static int rootMove;
    /**
     * Nominal depth of the current iteration; searchDepth - depth is a node's distance from the
     * root and indexes tmpMoves, moveScores, killers and history.
     */
    private static int searchDepth;
    /**
     * Only read when choosing the null-move reduction: while true and with extension above 5, the
     * null search drops 4 plies instead of 3.
     */
    private static boolean allowLateReduction = true;
    /**
     * Initialised with the root board at the start of each findBestMove and in prepareSearch,
     * before any evaluation.
     */
    private static Evaluator defaultEvaluator = new Evaluator();
    //Number of the weights file that Evaluator.init loads, -1 for none
    public static int weightsIndex = -1;
    private static Random rand = new Random(System.currentTimeMillis());
    //Scores
    private static float score;
    /**
     * Score returned for a repeated position: -threshold when the root side is to move and
     * +threshold otherwise, so a positive value counts a repetition against the root side; score,
     * the field above, holds the last accepted root result.
     */
    private static float threshold;
    /**
     * Contempt from the settings, kept unchanged so that run can rescale threshold from it before
     * each timed search.
     */
    private static float baseThreshold;
    //Time controls
    private static Timer clock = new Timer();
    /**
     * Clock values set by setTimeControl and read by run; they are in the same unit as the clock's
     * elapsed milliseconds, since the budget derived from them is compared with getElapsedMillis.
     */
    private static int timeRemaining = 0;
    private static int opponentTime = 0;
    /**
     * Moves per time control; 0 makes run use ply-based fractions of the remaining time instead of
     * the session formula.
     */
    private static int movesPerSession;
    /**
     * Base time of the control, divided by movesPerSession in the session formula.
     */
    private static int baseTime;
    /**
     * Increment per move; 0 together with movesPerSession 0 makes run raise contempt when the
     * opponent is short of time.
     */
    private static int incrementTime;
    /**
     * Limit checked every 1024 alphaBeta nodes and between iterations; findBestMove may shorten or
     * lengthen it during the search.
     */
    private static int timeLimit = Integer.MAX_VALUE;
    //Evaluation corrections
    public static float evalBias = 0.0F;
    //Search control
    private static boolean searchPending = false;
    /**
     * When true, each iteration's line and each new root best move at depths above 2 are printed
     * to standard output.
     */
    private static boolean printInfo = true;
    //Transposition table maintenance
    private static short searchStamp = 1;
    /**
     * Tells the root loop whether its result may replace score; set whenever a node stores a
     * result, and cleared only when time runs out during the first root move, so that iteration's
     * partial result is dropped.
     */
    private static boolean pvFlag = false;
    //Data for move sorting
    private static int[][] tmpMoves = new int[80][300];           /*  Move lists, one per ply                    */
    /**
     * Per-ply move lists (tmpMoves) and their ordering scores share the [80][300] shape and are
     * indexed by distance from the root; findBestMove caps depth at 79, and both searches stop
     * past 79 plies, which keeps the row index in range. quickSort permutes both arrays together.
     */
    private static float[][] moveScores = new float[80][300];     /*  Parallel scores array to moves             */
    //Killer history tables
    private static RepetitionTracker killers = new RepetitionTracker();    /*  Structure holding repetition killers       */
    /**
     * Move history counts, cleared at the start of each findBestMove; raised on cutoffs and on
     * alpha improvements, and subtracted from ordering scores in pickCandidate.
     */
    private static HistoryTable history = new HistoryTable();              /*  Table to hold history table counts         */
    //Opening book
    private static BookReader openingBook;          /*  Use class to recall opening moves          */
    //Transposition table
    private static TranspositionTable transTable;       /*  Object to hold transposition table         */
    /**
     * Quiescence cache indexed by the low 13 bits of the hash; a slot is a hit only when its
     * hashKey equals the full hash and its bound is not -1, and storeEntry overwrites a slot
     * without looking at what it held.
     */
    private static CacheSlot[] entries = new CacheSlot[8192];     /*  Small cache used by quiescence search      */
    /**
     * Bound of the table entry seen by the last alphaBeta probe, or -1 when there was none or its
     * score fell outside the window. An entry too shallow to use keeps its bound, so entryBound in
     * alphaBeta is 1 only for a shallow lower bound, which then blocks late reductions there.
     */
    private static int cachedType = -1;                 /*  Bound type of the last table hit           */
    //Move sorting weights
    private static float[] weights = {
            1.3502203F, 2.115675F, 3.272529F, 1.2939665F, 1.24704F, 0.42004505F, 4.553601F, 0.02437739F,
            -0.112213306F, 2.0092356F, 3.2037768F, 3.8385782F, -0.20242326F, 1.1689036F, 0.40819344F, -0.1878483F,
            0.10266528F, 25.624298F, 34.755554F, -0.30775553F, -0.28759608F, 2.2486746F, 0.5837506F, 0.41032314F,
            0.2887841F, 0.44358677F, 0.16365711F, 0.3264161F, -0.43218866F, 0.3511699F, 0.55740535F, 1.5940362F,
            0.012922205F, 1.0F, 0.3F, 2.0F};

    /**
     * Penalties indexed by target file index, applied in pickCandidate only for indices 4 to 7 and
     * only to moves of codes 2 and 3; subtracting them makes those moves sort slightly earlier.
     */
    private static final float[] penalties = {
            0.0F, 0.0F, 0.0F, 0.015F, 0.03F, 0.045F, 0.045F, 0.025F, 0.015F, 0.0F};
    /**
     * Ordering terms per target square, filled by the constructor only for indices 2 to 9 from the
     * distance to the point (5.5, 5.5); squares nearer that point get lower values and so sort
     * earlier. centerBonus is added for codes 8 and 9, threatBonus for 10 and 11.
     */
    private static float[][] centerBonus = new float[10][10];
    private static float[][] threatBonus = new float[10][10];
    /**
     * Quiescence margins: a material stand-pat more than marginA below alpha skips the full
     * evaluation, and one more than marginB above beta returns beta at once. marginC is the
     * futility margin in alphaBeta.
     */
    public static float marginA = 2.0F;
    public static float marginB = 3.5F;
    public static float marginC = 3.5F;
    /**
     * Volatile so another thread sees them; stopped aborts the search at the next 1024-node check,
     * and finished is set on every return path of findBestMove.
     */
    public static volatile boolean stopped = false;
    public static volatile boolean finished = false;
    /**
     * Set when the root move came from the opening book; collectPv then returns null.
     */
    private static boolean bookOnly = false;
    /**
     * Side to move at the root, which fixes the sign of the repetition score.
     */
    public static boolean sideToMove;

    private static String infoString;

    /**
     * nodeCount counts alphaBeta calls and drives the time check, which quiesce does not make;
     * quiescenceCount counts quiesce calls, and the two are summed for the node figure in the info
     * line.
     */
    private static int nodeCount = 0;
    public static int quiescenceCount = 0;

    //Castling states before and after the last move
    private static CastlingState prevCastling;
    /**
     * Scratch references, reused at every node, to the castling states before and after the move
     * just made (prevCastling is the other one).
     */
    private static CastlingState nextCastling;

    /**
     * Sets up the shared static state for all searches: allocates the transposition table at the
     * configured size, creates every cache slot, takes contempt and reporting flags from the
     * settings, opens the book when enabled and precomputes centerBonus and threatBonus. Because
     * the fields are static, a second instance replaces this state for the first.
     */
    public ChessSearch(Settings ctx) {
        context = ctx;
        transTable = new TranspositionTable(ctx.hashSize);

        // Each slot must exist before use, since quiesce reads a slot's bound and key and
        // storeEntry writes into it without a null test.
        for (int i = 0; i < entries.length; i++)
            entries[i] = new CacheSlot();

        // Contempt starts at the configured value; run later rescales threshold only from
        // baseThreshold.
        threshold = ctx.contempt;
        baseThreshold = ctx.contempt;
        printInfo = ctx.postThinking;

        if (ctx.useBook)
            openingBook = new BookReader(ctx.bookFile);
        for (int i = 2; i < 10; i++)
            for (int j = 2; j < 10; j++) {
                // Example: index (2, 2) lies 3.5 + 3.5 = 7 from the centre point, giving 7 /
                // 25.624298 - 0.30775553, about -0.035, while (5, 5) gives 1 / 25.624298 -
                // 0.30775553, about -0.269, so central targets sort earlier.
                centerBonus[i][j] = (Math.abs(i - 5.5F) + Math.abs(j - 5.5F)) / weights[17] + weights[19];
                threatBonus[i][j] = (Math.abs(i - 5.5F) + Math.abs(j - 5.5F)) / weights[18] + weights[20];
            }
    }

    /**
     * Empties the transposition table only; the quiescence cache keeps its slots.
     */
    public final void clearTable() {
        transTable.clear();
    }

    /**
     * Records the clock for the next run (own and opponent time, moves per control, base time and
     * increment) and sets searchPending, so run takes the timed path.
     */
    public final void setTimeControl(int time, int time2, int moves, int base, int inc) {
        timeRemaining = time;
        opponentTime = time2;
        movesPerSession = moves;
        baseTime = base;
        incrementTime = inc;
        searchPending = true;
    }

    public final void setPrintInfo(boolean print) {
        printInfo = print;
    }

    //Chessboard  -  max search depth  --  initial time limit
    private int findBestMove(ChessBoard parent, int plies, int limit) {

        //Stamp the table entries of this search with the root ply
        searchStamp = ((short) parent.ply);

        //Set up basic evaluation parameters
        defaultEvaluator.init(parent, this);

        //Bounds check max ply
        if (plies > 79) plies = 79;

        //Set up time control
        timeLimit = limit;
        // Counters, clock start and both flags are reset per search; stopped must be cleared here,
        // or an abort left over from the last search would end this one at its first time check.
        nodeCount = 0;
        quiescenceCount = 0;
        clock.startMillis = System.currentTimeMillis();
        finished = false;
        stopped = false;
        board = parent;

        infoString = "";

        // Book moves are looked up only before ply 32 and used only if legal; a book hit returns
        // at once with score 0 and no search.
        if (context.useBook && board.ply < 32) {
            rootMove = openingBook.pickMove(board.getHash());
            if (rootMove != -1 && board.isLegalMove(rootMove)) {
                bookOnly = true;
                score = 0.0f;
                finished = true;
                return rootMove;
            }
            bookOnly = false;
        }
        else bookOnly = false;
        // A single legal move is returned without searching and without changing score.
        if (board.generateAllMoves(ChessBoard.tempBuffer) == 1) {
            rootMove = ChessBoard.tempBuffer[0];
            finished = true;
            return rootMove;
        }

        sideToMove = board.whiteToMove;

        history.clear();
        // bestMove starts fresh for each search, like the history table just cleared.
        bestMove = -1; // nothing found in this position yet

        // Resets the evaluator's shared score histogram to empty counts with bounds -2 and 2.
        Histogram spectrum = Evaluator.scoreDistribution;
        Arrays.fill(spectrum.counts, 0);
        spectrum.total = 0;
        spectrum.upperBound = 2.0F;
        spectrum.lowerBound = -2.0F;

        // Every iteration starts with the full window, and alpha and beta are never narrowed, so
        // the root fails high only on a mate score.
        float alpha = -Float.MAX_VALUE, beta = Float.MAX_VALUE;
        // Grows when the best move changes between iterations and decays while it holds; the time
        // adjustments at the end of each iteration read it.
        int instability = 0;

        //Call search for increasing depths, until the ply max or time is used up
        for (int plyNum = 2; plyNum <= plies; plyNum++) {
            // evalBias restarts at 0 for each iteration; rootBias keeps that value, so the
            // castling corrections of one root move are undone before the next.
            evalBias = 0.0F;
            searchDepth = plyNum;
            int prevBest = bestMove;
            float rootBias = evalBias;
            float a = alpha;
            float b = beta;
            // depth counts plies down from searchDepth and fixes the distance from the root, while
            // extension is the remaining budget that extensions raise and reductions lower; at the
            // root both start equal.
            int depth = searchDepth;
            int extension = searchDepth;
            // hasThreat tests both kings, so this is true when either king is attacked.
            boolean check = hasThreat();
            int[] moves = tmpMoves[0];
            float result;

            //Root search: like alphaBeta, but records the best move and reports progress
            search:
            {
                CacheSlot entry;
                boolean tableMovesFirst;
                int count;
                // With a usable stored move and no king attacked, only the stored move and a legal
                // second move are searched first; the full list is generated after them.
                if ((tableMovesFirst = (entry = transTable.find(board.getHash())) != null && entry.move > 0
                        && board.isLegalMove(entry.move)) && !check) {
                    moves[0] = entry.move;
                    if (entry.secondMove > 0 && board.isLegalMove(entry.secondMove)) {
                        moves[1] = entry.secondMove;
                        count = 2;
                    } else {
                        count = 1;
                    }
                } else {
                    // pickCandidate scores and sorts the full list; with b at Float.MAX_VALUE its
                    // early return fires only when a reply position is stored as an exact or upper
                    // bound of -Float.MAX_VALUE.
                    count = board.generateAllMoves(moves);
                    int best;
                    if ((best = pickCandidate(moves, depth, extension, count, b)) > 0) {
                        transTable.store(b, extension, best, 1, -1, board.getHash(), searchStamp);
                        result = b;
                        break search;
                    }
                }

                // No legal moves: with a king attacked the score is -Float.MAX_VALUE, stored as an
                // upper bound at depth 79 so that any later probe can use it; otherwise stalemate
                // scores 0.
                if (count == 0) {
                    if (check) {
                        if (depth == searchDepth)
                            bestMove = currentMove;
                        transTable.store(-Float.MAX_VALUE, 79, -1, 0, -1, board.getHash(), searchStamp);
                        result = -Float.MAX_VALUE;
                    } else {
                        result = 0.0F;
                    }
                    break search;
                }

                //Single reply: extend
                if (!tableMovesFirst && count == 1 && depth > -2 * searchDepth)
                    extension++;

                // When no castling rights remain in the position, the per-move castling check is
                // skipped.
                boolean castleHandled = !board.castleRightB && !board.castleRightA && !board.castleRightC
                        && !board.castleRightD;
                // prevAlpha and previousBest keep the alpha and move that the current best
                // replaced, so the table can store the former best as its second move.
                float prevAlpha = a;
                int previousBest = -1;
                int bestFound = -1;
                boolean alphaRaised = false;

                for (int j = 0; j < count; j++) {
                    // currentMove must be set before makeMove, because the child reads it to judge
                    // the move that led there.
                    currentMove = moves[j];
                    board.makeMove(currentMove);

                    //Apply correction if castling occured
                    if (MoveCode.isCastleMove(currentMove)) {
                        // After makeMove, whiteToMove names the opponent of the mover, so castling
                        // by white adds 0.5 to evalBias and castling by black subtracts 0.5.
                        if (board.whiteToMove)
                            evalBias -= 0.5F;
                        else
                            evalBias += 0.5F;
                    }

                    //Apply correction for castling rights lost without castling
                    if (!castleHandled) {
                        // The entries at ply - 1 and ply hold the rights before and after this
                        // move; losing both rights of one pair in a single non-castling move
                        // shifts evalBias by 0.5, and castleHandled then stops the check for later
                        // moves at this node.
                        prevCastling = board.stateHistory[board.ply - 1];
                        nextCastling = board.stateHistory[board.ply];
                        if ((prevCastling.castleRightA == 1 && nextCastling.castleRightA == 0 && prevCastling.castleRightB == 1
                                && nextCastling.castleRightB == 0) && !MoveCode.isCastleMove(currentMove)) {
                            evalBias -= 0.50;
                            castleHandled = true;
                        }
                        if ((prevCastling.castleRightC == 1 && nextCastling.castleRightC == 0 && prevCastling.castleRightD == 1
                                && nextCastling.castleRightD == 0) && !MoveCode.isCastleMove(currentMove)) {
                            evalBias += 0.50;
                            castleHandled = true;
                        }
                    }

                    // At the root, alpha rises only together with alphaRaised, so the a >
                    // -Float.MAX_VALUE test means a root move is reduced only after some move
                    // raised alpha and j exceeds 12. With usePvs on, such moves take the
                    // null-window branch first, so this reduction applies only with it off.
                    boolean lateReduce = extension > 2 && (!alphaRaised || j > 12) && j > 4
                            && !MoveCode.hasExtra(currentMove) && !check && !MoveCode.hasPromotion(currentMove)
                            && !MoveCode.hasCheckFlag(currentMove) && a > -Float.MAX_VALUE && context.useLmr;

                    float value;
                    // Principal-variation search: from the third move on, once alpha has risen, a
                    // window of width 0.0001 at alpha only tests whether the move beats alpha, and
                    // a full-window search follows only if it does.
                    if (alphaRaised && j > 1 && context.usePvs) {
                        value = -alphaBeta(extension - 1, -a - 0.0001F, -a, depth - 1, evalBias, check, false, false);
                        if (value > a)
                            value = -alphaBeta(extension - 1, -b, -a, depth - 1, evalBias, check, false, false);
                    } else if (lateReduce) {
                        int reduction = 2;
                        // Reduces by 3 instead of 2 when history for the move is at or below
                        // initialValue (never raised) and more than 4 plies remain.
                        if (extension > 4 && history.get(currentMove, searchDepth - depth) <= HistoryTable.initialValue)
                            reduction = 3;
                        // Example: at extension 6 with reduction 3, the child gets extension 3
                        // instead of 5; if it still beats alpha, the move is searched again at
                        // extension - 1.
                        value = -alphaBeta(extension - reduction, -b, -a, depth - 1, evalBias, check, false, false);
                        if (value > a)
                            value = -alphaBeta(extension - 1, -b, -a, depth - 1, evalBias, check, false, false);
                    } else {
                        value = -alphaBeta(extension - 1, -b, -a, depth - 1, evalBias, check, false, false);
                    }
                    // Restores the iteration's bias, so corrections from this move do not leak
                    // into its siblings.
                    evalBias = rootBias;

                    board.unmakeMove();

                    //Time check every 1024 nodes
                    if ((nodeCount & 0x3ff) == 0 && (clock.getElapsedMillis() > timeLimit || stopped)) {
                        // On timeout after at least one root move, the best result so far is
                        // stored as a lower bound and accepted into score; if the first move was
                        // interrupted, pvFlag is cleared so score keeps the previous iteration's
                        // value. The interrupted move's own value is discarded.
                        if (j > 0) {
                            pvFlag = true;
                            transTable.store(a, extension, bestFound, 1, previousBest, board.getHash(), searchStamp);
                        } else {
                            pvFlag = false;
                        }
                        stopped = true;
                        result = a;
                        break search;
                    }

                    // Beta cutoff, reachable at the root only on a mate score; moves with no extra
                    // piece become killers, and the move is stored with the current best as its
                    // second move.
                    if (value >= b) {
                        if (!MoveCode.hasExtra(moves[j]))
                            killers.record(moves[j], searchDepth - depth);
                        // History increments grow with the move's index. For example, j = 6 adds
                        // max(3.0, minUpdate).
                        history.update(moves[j], Math.max(j * 0.5F, HistoryTable.minUpdate), searchDepth - depth);
                        transTable.store(b, extension, moves[j], 1, bestFound, board.getHash(), searchStamp);
                        bestMove = moves[j];
                        pvFlag = true;
                        result = b;
                        break search;
                    }
                    // On a new best, the old alpha and move shift into prevAlpha and previousBest,
                    // once alpha has already risen above its starting value.
                    if (value > a) {
                        if (a > prevAlpha) {
                            prevAlpha = a;
                            if (alphaRaised)
                                previousBest = bestFound;
                        }
                        a = value;
                        bestMove = moves[j];
                        if (j > 0 && searchDepth > 2) {
                            // Example: a = 1.234 shows as 123, and values beyond 100 either way
                            // show as 99999 or -99999.
                            int displayScore = (a < 100.0F && a > -100.0F) ? (int) (a * 100.0F) :
                                    (a > 100.0F) ? 99999 : -99999;
                            // valuesAbsolute turns the side-to-move score into one from white's
                            // view, negating it when black is to move at the root.
                            if (context.valuesAbsolute && !board.whiteToMove)
                                displayScore = -displayScore;
                            // Line format: depth, score in hundredths, elapsed time in hundredths
                            // of a second, total nodes, the move and its place in the list.
                            infoString = "" + searchDepth + " " + displayScore + " " + clock.getElapsedMillis() / 10L
                                    + " " + (nodeCount + quiescenceCount) + " " + MoveCode.moveToText(moves[j]) + "   ("
                                    + (j + 1) + "/" + count + ")";
                            if (printInfo)
                                System.out.println(infoString);
                        }
                        // bestFound is the move stored with this node; raising alpha also credits
                        // history with at least minUpdate.
                        bestFound = moves[j];
                        alphaRaised = true;
                        history.update(moves[j], Math.max(j * 0.5F, HistoryTable.minUpdate), searchDepth - depth);
                    }

                    //After the table moves, generate and search the full move list
                    if (tableMovesFirst && j == count - 1) {
                        // The regenerated list holds the moves already tried. With two or more
                        // moves, the sort puts the stored move (-100) and second move (-90) ahead
                        // of any move scored above -90, and the loop resumes at the old count,
                        // past those front slots. pickCandidate may also prove a cutoff here.
                        count = board.generateAllMoves(moves);
                        int best;
                        if ((best = pickCandidate(moves, depth, extension, count, b)) > 0) {
                            transTable.store(b, extension, best, 1, -1, board.getHash(), searchStamp);
                            result = b;
                            break search;
                        }
                        tableMovesFirst = false;
                    }
                }
                // The node result is stored as exact (2) if some move raised alpha and otherwise
                // as an upper bound (0), together with the best and former best moves.
                transTable.store(a, extension, bestFound, alphaRaised ? 2 : 0, previousBest, board.getHash(), searchStamp);
                pvFlag = true;
                result = a;
            }

            // score keeps the last accepted value, so an iteration cut off on its first move
            // reports the previous iteration's score.
            if (pvFlag) {
                score = result;
            }

            int displayScore = (score < 100.0F && score > -100.0F) ? (int) (score * 100.0F) :
                    (score > 100) ? 99999 : -99999;

            if (context.valuesAbsolute && !board.whiteToMove)
                displayScore = -displayScore;

            //Print post data
            infoString = (plyNum + " " + displayScore + " " +
                    (clock.getElapsedMillis() / 10L) + " " + (nodeCount + quiescenceCount) + " ");
            //Capture the PV to report it
            int[] nextMoves = collectPv();
            // collectPv fills at most searchDepth moves and leaves zeros after it stops; only
            // positive entries are printed.
            for (int i = 0; i < nextMoves.length; i++)
                if (nextMoves[i] > 0)
                    infoString += MoveCode.moveToText(nextMoves[i]) + " ";

            if (printInfo)
                System.out.println(infoString);

            //Search was stopped
            if (stopped)
                break;
            // If no root move raised alpha, as when every move returns -Float.MAX_VALUE, which
            // never exceeds the starting alpha, the first generated move is used.
            if (bestMove == -1) {
                board.generateAllMoves(ChessBoard.tempBuffer);
                rootMove = bestMove = ChessBoard.tempBuffer[0];
            }
            rootMove = bestMove;

            // A mate score for either side ends deepening and returns the move at once.
            if (score == Float.MAX_VALUE || score == -Float.MAX_VALUE) {
                finished = true;
                return bestMove;
            }

            // The limit and stability are tested between iterations only from the third iteration
            // on.
            if (plyNum > 2) {

                //If the time limit is exceeded, break
                long now = clock.getElapsedMillis();
                if (now > timeLimit) {
                    break;
                }

                //Keep track of depths where the best move changed
                if (bestMove != prevBest) {
                    // Example: a change at ply 5 from 0 gives 5; an unchanged ply 6 then gives (5
                    // << 1) / 3 = 3, and further steady plies give 2, then 1, then 0.
                    instability += plyNum;
                }
                else instability = (instability << 1) / 3;

                //Past a third of the limit: shorten it for a stable capture, lengthen it for an unstable best move
                if (now > timeLimit / 3) {
                    // Past a third of the limit, a stable best capture cuts the remaining time by
                    // a third: limit 3000 at 1200 elapsed becomes 3000 - 1800 / 3 = 2400. An
                    // unstable best move raises the limit by a quarter, 3000 to 3750, and
                    // instability is lowered to plyNum / 2, so another raise needs a further
                    // change.
                    if (instability == 0 && MoveCode.hasExtra(bestMove)) {
                        timeLimit = (int) (timeLimit - (timeLimit - now) / 3L);
                        System.out.println(" new=" + timeLimit);
                        instability = plyNum - 1;
                    } else if (instability >= plyNum) {
                        timeLimit = timeLimit * 5 / 4;
                        instability = plyNum / 2;
                    }
                }
            }
        }

        rootMove = bestMove;
        // A search that ends without a best move returns the first generated move.
        if (bestMove == -1) {
            board.generateAllMoves(ChessBoard.tempBuffer);
            bestMove = ChessBoard.tempBuffer[0];
        }
        finished = true;
        return bestMove;
    }

    /**
     * Score of the last accepted root iteration, from the root side's view; 0 after a book move,
     * and left as it was after a forced single move.
     */
    public final float getScore() {
        return score;
    }

    /**
     * Alpha-beta search with extensions, null move, futility pruning and late move reductions.
     */
    private float alphaBeta(int extension, float a, float b, int depth, float oldEvalBias, boolean parentInCheck, boolean skipRepetition, boolean nullPruned) {

        // Fail-soft: bestScore starts at -Float.MAX_VALUE, and the node returns the best value
        // seen, which may lie outside the window.
        float bestScore = -Float.MAX_VALUE;
        // True when either king is attacked; it is passed to every child as parentInCheck.
        boolean check = hasThreat();
        boolean extended = false;
        // Counted before any early return, so table hits and repetitions also advance the
        // 1024-node time check.
        nodeCount++;

        // A repetition is tested only after a move with no extra piece that does not move a code-2
        // or code-3 piece, and not while skipRepetition is set inside a null-move search; after a
        // capture, a material draw scores 0 instead.
        if (!MoveCode.hasExtra(currentMove)) {
            if (!skipRepetition &&
                    MoveCode.getPiece(currentMove) != 2 &&
                    MoveCode.getPiece(currentMove) != 3 &&
                    board.isRepetition() && depth != searchDepth) {
                // Example with threshold 0.5: a repetition reached with the root side to move
                // returns -0.5, and with the other side to move +0.5, so both views rate it 0.5
                // against the root side.
                if (board.whiteToMove == sideToMove)
                    return -ChessSearch.threshold;
                else
                    return ChessSearch.threshold;
            }
        } else if (board.isInsufficientMaterial()) {
            return 0.0F;
        }

        //Apply extensions
        boolean extend = false;
        // Extensions are considered only more than two plies from the root.
        if (depth < searchDepth - 2) {
            // At every call in this class, parentInCheck receives the caller's check flag, so a
            // true value here means the previous side was in check and the node is extended.
            if (parentInCheck) {
                extend = true;
            } else {
                int lastMove;
                // A capture on the same rank or file as the move two entries back in moveHistory,
                // which also took a piece, extends by one ply when both taken pieces have equal
                // value and either the mover's side has no attack count on the target square or
                // the taken piece is worth at least the moving piece.
                if (MoveCode.hasExtra(currentMove) && board.ply >= 4 &&
                        MoveCode.hasExtra(lastMove = board.moveHistory[board.ply - 2]) &&
                        (MoveCode.getTargetRank(currentMove) == MoveCode.getTargetRank(lastMove) ||
                                MoveCode.getTargetFile(currentMove) == MoveCode.getTargetFile(lastMove))) {
                    int[][] tmpAttacks;
                    if (board.whiteToMove)
                        tmpAttacks = board.blackAttacks;
                    else tmpAttacks = board.whiteAttacks;

                    //Recapture of equal value
                    extend = pieceValue(MoveCode.getExtra(currentMove)) ==
                            pieceValue(MoveCode.getExtra(lastMove)) &&
                            (tmpAttacks[MoveCode.getTargetRank(currentMove)][MoveCode.getTargetFile(currentMove)] == 0 ||
                                    pieceValue(MoveCode.getExtra(currentMove)) >=
                                            pieceValue(MoveCode.getPiece(currentMove)));
                }
            }
        }
        if (extend) {
            // An extended node is exempt from futility pruning at extension 2 and from the
            // extension-3 reduction below.
            extension++;
            extended = true;
        } else if (extension == 0 &&
                ((MoveCode.getTargetRank(currentMove) == 8 && MoveCode.getPiece(currentMove) == 2) ||
                        (MoveCode.getTargetRank(currentMove) == 3 && MoveCode.getPiece(currentMove) == 3))) {
            // When the budget reaches 0, a code-2 piece landing on rank index 8 or a code-3 piece
            // landing on rank index 3 gets one more ply instead of going to quiescence.
            extension++;
            extended = true;
        }

        CacheSlot entry = transTable.find(board.getHash());

        //If found cache entry, return stored score
        float val;
        if (entry != null) {
            cachedType = entry.bound;
            // An entry stored with less remaining depth than this node needs cannot give a score;
            // 9999 marks "no usable score" for the test below.
            if (entry.depth < extension) {
                val = 9999.0F;
            } else {
                // Bound codes as read here: 0 is an upper bound, usable at or below alpha; 1 is a
                // lower bound, usable at or above beta; 2 is exact and usable in any window.
                switch (entry.bound) {
                    case 0:
                        if (entry.score <= a) {
                            val = entry.score;
                            break;
                        }
                        cachedType = -1;
                        val = 9999.0F;
                        break;
                    case 1:
                        if (entry.score >= b) {
                            val = entry.score;
                            break;
                        }
                        cachedType = -1;
                        val = 9999.0F;
                        break;
                    case 2:
                        val = entry.score;
                        break;
                    default:
                        cachedType = -1;
                        val = 9999.0F;
                        break;
                }
            }
        } else {
            cachedType = -1;
            val = 9999.0F;
        }
        if (val != 9999.0F) {
            return val;
        }
        int entryBound = cachedType;
        // Past 79 plies from the root the static evaluation is returned, which keeps the tmpMoves
        // row index within its 80 rows.
        if (searchDepth - depth > 79) return Evaluator.evaluate(a, b);

        // With the budget used up, a quick mate test runs only when a king is attacked and
        // canStopAt holds for the last target square; otherwise quiescence decides, starting at
        // offset 0.
        if (extension <= 0) {
            //Checkmate at the horizon
            if (check && board.canStopAt(MoveCode.getTargetRank(currentMove),
                    MoveCode.getTargetFile(currentMove)) &&
                    board.generateAllMoves(tmpMoves[searchDepth - depth]) == 0) {
                transTable.store(-Float.MAX_VALUE, 79, -1, 0, -1, board.getHash(), searchStamp);
                return -Float.MAX_VALUE;
            }

            return quiesce(a, b, depth, 0);
        }

        // Material balance from the side to move's view, used by the null-move, reduction and
        // futility tests.
        float balance = (board.whiteToMove) ?
                board.whiteMaterial - board.blackMaterial : board.blackMaterial - board.whiteMaterial;

        //Null move pruning
        if (context.useNullMove && !nullPruned && (!MoveCode.hasExtra(currentMove) || balance - 1.0F > b) &&
                !check && searchDepth - depth > 1 &&
                (!parentInCheck || extension > 4) && balance + 2.0F > b &&
                ((board.whiteToMove && board.whiteMaterial > 11.0F) ||
                        (!board.whiteToMove && board.blackMaterial > 11.0F))) {
            // Null move: the side to move is flipped and hashHistory[ply - 1] rewritten for it,
            // and both are restored after the reduced search. It runs only when not right after
            // another null move, the mover has over 11 material, no king is attacked, more than
            // one ply from the root, with balance + 2 above beta, after a capture only if balance
            // exceeds beta by 1, and with the parent in check only above extension 4. Extension 7
            // searches at 3 and extension 5 at 2.
            long hash = board.getHash();
            board.whiteToMove = !board.whiteToMove;
            board.hashHistory[board.ply - 1] = TranspositionTable.updateHash(board, board.whiteToMove);
            float nullScore;
            if (allowLateReduction && extension > 5) {
                // Null-window search with the bound (-b, -b + 0.001), reduced by 4 plies past
                // extension 5 and by 3 otherwise. skipRepetition and nullPruned are true, so
                // repetition checks and a second null move are skipped below.
                nullScore = -alphaBeta(extension - 2 - 2, -b, -b + 0.001F, depth - 1, evalBias, check, true, true);
            } else
                nullScore = -alphaBeta(extension - 1 - 2, -b, -b + 0.001F, depth - 1, evalBias, check, true, true);
            board.hashHistory[board.ply - 1] = hash;
            board.whiteToMove = !board.whiteToMove;
            // A null search that reaches beta proves a lower bound, stored with no move.
            if (nullScore >= b) {
                transTable.store(nullScore, extension, -1, 1, -1, board.getHash(), searchStamp);
                return nullScore;
            }
        }

        // This node's moves live in its own row; children use deeper rows, so recursion leaves
        // this list intact.
        int[] moves = tmpMoves[searchDepth - depth];
        int count;
        // A stored move is used for ordering even when its entry was too shallow to give a score.
        boolean tableMovesFirst = (entry != null && entry.move > 0 &&
                board.isLegalMove(entry.move));

        // With a king attacked, the full list is generated and ordered at once, without trying
        // stored moves first.
        if (tableMovesFirst && !check) {
            //Try the table moves first
            moves[0] = entry.move;
            if (entry.secondMove > 0 && board.isLegalMove(entry.secondMove)) {
                moves[1] = entry.secondMove;
                count = 2;
            } else {
                count = 1;
            }
        } else {
            //Generate all moves at this node
            count = board.generateAllMoves(moves);
            int best;
            // A cutoff found by pickCandidate stores beta as a lower bound with that move and
            // returns without searching.
            if ((best = pickCandidate(moves, depth, extension, count, b)) > 0) {
                transTable.store(b, extension, best, 1, -1, board.getHash(), searchStamp);
                return b;
            }
        }

        // No moves with a king attacked is mate, stored as an upper bound at depth 79 for reuse at
        // any depth; no moves otherwise is stalemate, scored 0 and not stored.
        if (count == 0) {
            if (check) {
                transTable.store(-Float.MAX_VALUE, 79, -1, 0, -1, board.getHash(), searchStamp);
                return -Float.MAX_VALUE;
            }
            return 0.0F;
        }

        //Single reply: extend
        if (!tableMovesFirst && count == 1 && depth > -2 * searchDepth)
            extension++;

        boolean castleHandled = !board.castleRightB && !board.castleRightA && !board.castleRightC
                && !board.castleRightD;
        // originalA starts as the caller's alpha; with previousBest it tracks the move that the
        // current best displaced.
        float originalA = a;
        int previousBest = -1;
        int bestFound = -1;
        boolean alphaRaised = false;

        // At extension 3, a side 13 or more below alpha in balance, facing more than 16 opposing
        // material, loses one ply unless this node was extended.
        if (extension == 3 && balance + 13.0F < a && !extended &&
                ((board.whiteToMove && board.blackMaterial > 16.0F) ||
                        (!board.whiteToMove && board.whiteMaterial > 16.0F)))
            extension--;
        // Futility bounds stay at 1000 (no pruning) from extension 3 up. Example: balance 1,
        // marginC 3.5 and alpha 5 give maxFutility 4.5, so at extension 1 a quiet move, worth 0 in
        // pieceValue, is skipped since 4.5 < 5; at extension 2 the bound is 9.5, so nothing is
        // skipped there with alpha 5.
        float maxFutility = 1000.0F;
        float maxFutility2 = 1000.0F;

        if (extension < 3) {
            // When the balance lies within marginC below alpha, a full evaluation plus 2 replaces
            // the material estimate.
            if (balance + marginC < a || balance > a)
                maxFutility = balance + marginC;
            else
                maxFutility = Evaluator.evaluate(-Float.MAX_VALUE, b) + 2.0F;
            maxFutility2 = maxFutility + 5.0F;
        }
        for (int j = 0; j < count; j++) {

            // A move is skipped by futility only when none of these hold: extension at least 3, a
            // check flag or giving check, a tactical move, futility off, an iteration depth of 3
            // or less, or a bound plus the taken value that reaches alpha; extension 2 also needs
            // useExtFutility and an unextended node.
            currentMove = moves[j];

            //Apply basic futility pruning
            if (!(extension >= 3 || MoveCode.hasCheckFlag(currentMove) ||
                    board.givesCheck(currentMove) || isTactical(currentMove) ||
                    !context.useFutility || searchDepth <= 3 ||
                    (extension == 1 ? !(maxFutility + pieceValue(MoveCode.getExtra(currentMove)) < a)
                            : extension != 2 || extended
                            || !(maxFutility2 + pieceValue(MoveCode.getExtra(currentMove)) < a)
                            || !context.useExtFutility))) continue;

            // Futility is tested before makeMove, so a skipped move costs no make and unmake.
            board.makeMove(currentMove);

            //Apply correction if castling occured
            if (MoveCode.isCastleMove(currentMove)) {
                if (board.whiteToMove)
                    evalBias -= 0.5F;
                else
                    evalBias += 0.5F;
            }

            //Apply correction for castling rights lost without castling
            if (!castleHandled) {
                prevCastling = board.stateHistory[board.ply - 1];
                nextCastling = board.stateHistory[board.ply];
                if ((prevCastling.castleRightA == 1 && nextCastling.castleRightA == 0 && prevCastling.castleRightB == 1
                        && nextCastling.castleRightB == 0) && !MoveCode.isCastleMove(currentMove)) {
                    evalBias -= 0.50;
                    castleHandled = true;
                }
                if ((prevCastling.castleRightC == 1 && nextCastling.castleRightC == 0 && prevCastling.castleRightD == 1
                        && nextCastling.castleRightD == 0) && !MoveCode.isCastleMove(currentMove)) {
                    evalBias += 0.50;
                    castleHandled = true;
                }
            }

            // Inner-node late reduction needs a finite caller alpha, no move here having raised
            // alpha yet, the sixth move or later, no extra piece, no check flag, no king attacked
            // here or at the parent, and, for codes 2 and 3, a target rank index from 4 to 7.
            boolean lateReduce = (extension > 2) &&
                    (!alphaRaised) &&
                    (j > 4) && (!MoveCode.hasExtra(currentMove)) &&
                    (!check && !parentInCheck &&
                            (MoveCode.getPiece(currentMove) >> 1 != 1 ||
                                    (MoveCode.getTargetRank(currentMove) < 8 && MoveCode.getTargetRank(currentMove) > 3))) &&
                    (!MoveCode.hasCheckFlag(currentMove)) &&
                    a > -Float.MAX_VALUE && context.useLmr;

            float value;
            if (alphaRaised && j > 1 && context.usePvs) {
                value = -alphaBeta(extension - 1, -a - 0.0001F, -a, depth - 1, evalBias, check, skipRepetition, false);
                if (value > a)
                    value = -alphaBeta(extension - 1, -b, -a, depth - 1, evalBias, check, skipRepetition, false);
            } else {
                // A shallow stored lower bound for this node (entryBound 1) disables the
                // reduction.
                if (lateReduce && entryBound != 1) {
                    int reduction = 2;
                    if (extension > 4 && history.get(currentMove, searchDepth - depth) <= HistoryTable.initialValue)
                        reduction = 3;
                    value = -alphaBeta(extension - reduction, -b, -a, depth - 1, evalBias, check, skipRepetition, false);
                    if (value > a)
                        value = -alphaBeta(extension - 1, -b, -a, depth - 1, evalBias, check, skipRepetition, false);
                } else
                    value = -alphaBeta(extension - 1, -b, -a, depth - 1, evalBias, check, skipRepetition, false);
            }
            // Restores the bias the caller passed in, undoing this move's castling corrections.
            evalBias = oldEvalBias;

            board.unmakeMove();

            //Time check every 1024 nodes
            if (((nodeCount & 0x3ff) == 0) && (clock.getElapsedMillis() > timeLimit || stopped)) {
                // Aborting returns alpha without storing. nodeCount is unchanged on the way up, so
                // each ancestor's own check sees the same multiple of 1024 and stopped, and the
                // whole search unwinds.
                stopped = true;
                return a;
            }

            // Fail-soft cutoff: the child's value, not beta, is returned and stored as a lower
            // bound with the current best as second move.
            if (value >= b) {
                if (!MoveCode.hasExtra(moves[j]))
                    killers.record(moves[j], searchDepth - depth);
                history.update(moves[j], Math.max(j * 0.5F, HistoryTable.minUpdate), searchDepth - depth);
                transTable.store(value, extension, moves[j], 1, bestFound, board.getHash(), searchStamp);
                return value;
            }
            // bestScore tracks the best value even below alpha, which is what a node where every
            // move fails low returns and stores.
            if (value > bestScore) {
                bestScore = value;
                if (value > a) {
                    if (a > originalA) {
                        originalA = a;
                        if (alphaRaised)
                            previousBest = bestFound;
                    }
                    a = value;
                    bestFound = moves[j];
                    alphaRaised = true;
                    history.update(moves[j], Math.max(j * 0.5F, HistoryTable.minUpdate), searchDepth - depth);
                }
            }

            //After the table moves, generate and search the full move list
            if (tableMovesFirst && j == count - 1) {
                // The same resumption past the stored moves as at the root.
                count = board.generateAllMoves(moves);
                int best;
                if ((best = pickCandidate(moves, depth, extension, count, b)) > 0) {
                    transTable.store(b, extension, best, 1, -1, board.getHash(), searchStamp);
                    return b;
                }
                tableMovesFirst = false;
            }

        }
        // Exact when a move raised alpha, else an upper bound; pvFlag tells the root that a result
        // was stored.
        transTable.store(bestScore, extension, bestFound, alphaRaised ? 2 : 0, previousBest, board.getHash(), searchStamp);
        pvFlag = true;
        return bestScore;
    }

    /**
     * Writes a quiescence result at depth 0 to the slot for the current hash, replacing its
     * contents. Example: hash 0x12345 maps to slot 0x345, that is 837.
     */
    private final void storeEntry(float val, int best, int type, int second) {
        entries[(int) (board.getHash() & 0x1fffL)].store(best, second, val, 0, type, searchStamp, board.getHash());
    }

    /**
     * Quiescence search, fail-soft: stands pat on material or a full evaluation, then tries
     * captures ordered by scoreMoves. offset starts at 0 and drops by one per ply, and it decides
     * where results are stored.
     */
    private float quiesce(float a, float b, int depth, int offset) {
        quiescenceCount++;
        // The same repetition rule as in alphaBeta, but promotions are also excluded and there is
        // no null-move exemption.
        if (!MoveCode.hasExtra(currentMove)) {
            if (MoveCode.getPiece(currentMove) != 2 && MoveCode.getPiece(currentMove) != 3
                    && !MoveCode.hasPromotion(currentMove) && board.isRepetition()) {
                if (board.whiteToMove == sideToMove)
                    return -ChessSearch.threshold;
                else
                    return ChessSearch.threshold;
            }
        } else if (board.isInsufficientMaterial())
            return 0.0F;

        //Try to lookup transposition table, then the local cache
        CacheSlot entry = transTable.find(board.getHash());
        // With no table entry, the cache slot is used, but only if it holds this exact hash.
        if (entry == null) {
            entry = entries[(int) (board.getHash() & 0x1fffL)];
            if (entry.bound == -1 || board.getHash() != entry.hashKey)
                entry = null;
        }

        float val;
        if (entry != null) {
            //Ignore entries whose move belongs to the other side
            if (entry.move != -1 && (!board.whiteToMove || !ChessBoard.isWhitePiece(MoveCode.getPiece(entry.move)))
                    && (board.whiteToMove || !ChessBoard.isBlackPiece(MoveCode.getPiece(entry.move)))) {
                // An entry whose stored move is not a piece of the side to move is ignored; table
                // depth is not checked here, so entries of any depth count, including the -9999
                // ones stored below.
                val = 9999.0F;
            } else {
                switch (entry.bound) {
                    case 0:
                        if (entry.score <= a) {
                            val = entry.score;
                            break;
                        }
                        val = 9999.0F;
                        break;
                    case 1:
                        if (entry.score >= b) {
                            val = entry.score;
                            break;
                        }
                        val = 9999.0F;
                        break;
                    case 2:
                        val = entry.score;
                        break;
                    default:
                        val = 9999.0F;
                        break;
                }
            }
        } else {
            val = 9999.0F;
        }
        if (val != 9999.0F) {
            return val;
        }

        // The first stand-pat value is the material balance from the mover's view.
        float standpat = (board.whiteToMove) ?
                board.whiteMaterial - board.blackMaterial : board.blackMaterial - board.whiteMaterial;
        // Example with marginB 3.5 and beta 1: a balance of 5 returns beta at once, since 5 - 3.5
        // > 1, unless the last move promoted.
        boolean raised = false;

        //Lazy evaluation on material
        if (standpat - marginB > b && !MoveCode.hasPromotion(currentMove))
            return b;
        // The full evaluation runs only when material is within marginA of alpha or the last move
        // promoted; otherwise standpat stays the raw material and alpha is not raised.
        if (!(standpat + marginA < a) || MoveCode.hasPromotion(currentMove)) {
            // A full evaluation at or above beta is cached as a lower bound and returned, unless
            // the last move promoted.
            if ((standpat = Evaluator.evaluate(a, b)) >= b && !MoveCode.hasPromotion(currentMove)) {
                storeEntry(standpat, -1, 1, -1);
                return standpat;
            }
            // Stand-pat may raise alpha only when the side to move is not in check, since a side
            // in check must answer it.
            if (standpat > a && !board.isInCheck()) {
                a = standpat;
                raised = true;
            }
        }

        // The same 79-ply cap as in alphaBeta.
        if (searchDepth - depth > 79) {
            return standpat;
        }

        int moveCount;
        int[] moves = tmpMoves[searchDepth - depth];

        // When Evaluator.enemyAttacked is 0, no moves are tried and the stand-pat score is
        // returned.
        if (Evaluator.enemyAttacked == 0)
            moveCount = 0;
        else if (standpat > a && hasThreat()) {
            // Standpat stays above alpha after the step above when isInCheck blocked the raise, so
            // this path generates every move for a side in check; otherwise only captures are
            // tried.
            moveCount = board.generateAllMoves(moves);
            scoreMoves(moves, depth, moveCount);
        } else {
            moveCount = board.generateCaptures(moves);
            scoreMoves(moves, depth, moveCount);
        }

        int trackMove = -1;
        float bestScore = standpat;
        // A capture is skipped when standpat + 2 plus the taken value stays below alpha, unless it
        // promotes, checks or is tactical. Example: standpat 0 and alpha 4 skip a value-1 capture
        // (3 < 4) but search a value-3 one (5).
        float futility = standpat + 2.0F;

        for (int i = 0; i < moveCount; i++) {
            currentMove = moves[i];

            //Skip captures that cannot raise alpha
            if (MoveCode.hasPromotion(currentMove) || MoveCode.hasCheckFlag(currentMove) || board.givesCheck(currentMove)
                    || isTactical(currentMove) || !(futility + pieceValue(MoveCode.getExtra(currentMove)) < a)) {
                board.makeMove(currentMove);

                // offset drops by one per quiescence ply; below, it selects whether a result goes
                // to the main table or the cache.
                float scoreE = -quiesce(-b, -a, depth - 1, offset - 1);
                board.unmakeMove();
                //Beta cutoff?
                if (scoreE >= b) {
                    // A cutoff in the first two quiescence plies (offset 0 or -1) with more than
                    // two moves goes to the main table at depth -9999; alphaBeta's depth test
                    // rejects that as a score, but its move can still be tried first. Cutoffs at
                    // offset -2 go to the cache, and deeper ones are not stored.
                    if (offset > -2 && moveCount > 2) {
                        transTable.store(scoreE, -9999, moves[i], 1, -1, board.getHash(), searchStamp);
                    } else {
                        if (offset > -3) storeEntry(scoreE, moves[i], 1, trackMove);
                    }
                    return scoreE;
                }
                else if (scoreE > bestScore) {
                    bestScore = scoreE;
                    if (scoreE > a) {
                        raised = true;
                        a = scoreE;
                        trackMove = moves[i];
                    }
                }
            }
        }

        // A node that raised nothing and had at most two moves, or that lies below the first
        // quiescence ply, stores an upper bound in the cache; otherwise the main table gets it at
        // depth -9999, exact if alpha was raised.
        if (!raised && (moveCount <= 2 || offset != 0))
            storeEntry(bestScore, trackMove, 0, -1);
        else
            transTable.store(bestScore, -9999, trackMove, raised ? 2 : 0, -1, board.getHash(), searchStamp);

        return bestScore;
    }

    /**
     * Marks moves exempt from futility skips: taking a code-10 or code-11 piece (getExtra >> 1 ==
     * 5), a move involving code 2 that reaches a rank index above 6, or one involving code 3 that
     * reaches a rank index below 5.
     */
    private static final boolean isTactical(int move) {
        if (MoveCode.getExtra(move) >> 1 == 5)
            return true;
        if ((MoveCode.getExtra(move) == 2 || MoveCode.getPiece(move) == 2) &&
                MoveCode.getTargetRank(move) > 6)
            return true;
        if ((MoveCode.getExtra(move) == 3 || MoveCode.getPiece(move) == 3) &&
                MoveCode.getTargetRank(move) < 5)
            return true;
        return false;
    }

    private final boolean hasThreat() {
        // True when either king's square is attacked by the other side, whichever side is to move;
        // callers use it as the node's check test.
        if (board.blackAttacks[board.whiteKingRow][board.whiteKingCol] > 0 ||
                board.whiteAttacks[board.blackKingRow][board.blackKingCol] > 0)
            return true;
        else return false;

    }

    /*
     * Follows the transposition table from the current position to collect
     * the principal variation.
     */
    private int[] collectPv() {
        // A book result has no searched variation to follow.
        if (bookOnly)
            return null;
        int depth = 0;
        // At most searchDepth moves are followed, which also bounds the walk if stored moves lead
        // around a cycle; unused slots stay 0.
        int[] moves = new int[searchDepth];
        long h;
        for (int i = 0; i < searchDepth; i++) {
            h = board.getHash();
            if (!transTable.contains(h))
                break;
            moves[i] = transTable.find(h).move;
            if (moves[i] == -1)
                break;
            // Each move is played on the shared board, and all of them are undone below, so the
            // board is back at the root when this returns.
            board.makeMove(moves[i]);
            depth++;
        }
        for (int i = 0; i < depth; i++)
            board.unmakeMove();
        return moves;
    }

    /**
     * Orders quiescence moves with a simpler score than pickCandidate: captures by taken value and
     * the attack balance on the target square, plus check and promotion terms. It then sorts
     * ascending, so lower scores are tried first; lists of fewer than 2 moves are left unsorted.
     */
    private static final void scoreMoves(int[] moves, int depth, int count) {

        if (count < 2) return;

        int tmpPiece;

        int tmpExtra, tmpTRow, tmpTCol;
        // Row of moveScores for this ply, the same row index as the move list in tmpMoves.
        int set = searchDepth - depth;
        int threats[][], supports[][];

        // supports and threats are the attack counts of the side to move and of its opponent.
        if (board.whiteToMove) {
            supports = board.whiteAttacks;
            threats = board.blackAttacks;
        } else {
            supports = board.blackAttacks;
            threats = board.whiteAttacks;
        }

        for (int j = 0; j < count; j++) {

            int move = moves[j];

            moveScores[set][j] = 0.0F;

            tmpPiece = MoveCode.getPiece(move);
            tmpExtra = MoveCode.getExtra(move);
            tmpTRow = MoveCode.getTargetRank(move);
            tmpTCol = MoveCode.getTargetFile(move);

            if (tmpExtra != 0) {
                // Example: taking a value-3 piece on an unattacked square scores -(3 + 2.115675) =
                // -5.115675; a value-1 piece taking a value-5 piece where its side has more
                // attackers scores -(5 - 1 + 3.272529) = -7.272529, so it sorts earlier.
                if (threats[tmpTRow][tmpTCol] == 0) {
                    moveScores[set][j] -= pieceValue(tmpExtra) + weights[1];
                } else {
                    if (supports[tmpTRow][tmpTCol] > threats[tmpTRow][tmpTCol])
                        moveScores[set][j] -= pieceValue(tmpExtra) - pieceValue(tmpPiece) + weights[2];
                    else if (supports[tmpTRow][tmpTCol] == threats[tmpTRow][tmpTCol])
                        moveScores[set][j] -= pieceValue(tmpExtra) - pieceValue(tmpPiece) + weights[21];
                    else
                        moveScores[set][j] -= pieceValue(tmpExtra) - pieceValue(tmpPiece) + weights[3];

                }

                // A capture that also gives check moves earlier by weights[29].
                if (MoveCode.hasCheckFlag(move))
                    moveScores[set][j] -= weights[29];
            }

            /**  Prioritize promoting pawns  **/
            if (MoveCode.hasPromotion(move))
                moveScores[set][j] -= pieceValue(MoveCode.getPromotion(move)) - 1;
        }

        sortMoves(moveScores[set], moves, count);
    }

    /**
     * Scores and sorts the moves for the main search. Returns a move whose
     * stored reply already fails low for the opponent, or -1.
     */
    private static final int pickCandidate(int[] moves, int depth, int extension, int count, float beta) {

        // Lists of fewer than 2 moves are neither sorted nor tested for a cutoff, so callers get
        // -1.
        if (count < 2) return -1;

        int tmpPiece;

        int tmpExtra, tmpFRow, tmpFCol, tmpTRow, tmpTCol;
        int set = searchDepth - depth;
        int threats[][], supports[][];

        if (board.whiteToMove) {
            supports = board.whiteAttacks;
            threats = board.blackAttacks;
        } else {
            supports = board.blackAttacks;
            threats = board.whiteAttacks;
        }

        int topMove = -1;
        int secondMove = -1;

        // The table's best and second moves get fixed scores of -100 and -90 below, which put them
        // ahead of any move scored above -90.
        CacheSlot entry = transTable.find(board.getHash());
        if (entry != null) {
            topMove = entry.move;
            secondMove = entry.secondMove;
        }
        // PawnStructure arrays are read only when the evaluator's column state was built for this
        // position's alternate hash.
        boolean pawnsAnalyzed = Evaluator.columnStates.getKey() == board.getAltHash();

        for (int j = 0; j < count; j++) {

            int move = moves[j];

            CacheSlot favorite;
            // Returns at once, leaving the list only partly scored, when the table already holds
            // the reply position (key from updateHash with the side flipped) searched deeper than
            // this node, as an exact or upper bound whose negated score reaches beta. Callers test
            // for a result above 0, store beta as a lower bound and return beta.
            if (extension > 2 && !MoveCode.isEnPassant(move) && !MoveCode.hasPromotion(move) && !MoveCode.isCastleMove(move)
                    && (searchDepth - depth) > 0
                    && (favorite = transTable.find(TranspositionTable.updateHash(board, !board.whiteToMove, move, board.getHash()))) != null
                    && favorite.depth > extension && (favorite.bound == 2 || favorite.bound == 0) && -favorite.score >= beta)
                return move;

            if (move == topMove) {
                moveScores[set][j] = -100.0F;
                continue;
            } else if (move == secondMove) {
                moveScores[set][j] = -90.0F;
                continue;
            }

            moveScores[set][j] = 0.0F;

            tmpPiece = MoveCode.getPiece(move);
            tmpExtra = MoveCode.getExtra(move);
            tmpFRow = MoveCode.getSourceRank(move);
            tmpFCol = MoveCode.getSourceFile(move);
            tmpTRow = MoveCode.getTargetRank(move);
            tmpTCol = MoveCode.getTargetFile(move);

            // Killer slots cover only the first 20 plies; the repeated killer earns weights[0] and
            // any other killer 0.5.
            if (set < 20) {
                if (killers.hasRepetition(set) &&
                        move == killers.getRepeatedMove(set)) {
                    moveScores[set][j] -= weights[0];
                } else if (killers.containsMove(move, set))
                    moveScores[set][j] -= 0.5F;
            }
            // The same capture scoring as in scoreMoves.
            if (tmpExtra != 0) {
                if (threats[tmpTRow][tmpTCol] == 0) {
                    moveScores[set][j] -= pieceValue(tmpExtra) + weights[1];
                } else {
                    if (supports[tmpTRow][tmpTCol] > threats[tmpTRow][tmpTCol])
                        moveScores[set][j] -= pieceValue(tmpExtra) - pieceValue(tmpPiece) + weights[2];
                    else if (supports[tmpTRow][tmpTCol] == threats[tmpTRow][tmpTCol])
                        moveScores[set][j] -= pieceValue(tmpExtra) - pieceValue(tmpPiece) + weights[21];
                    else
                        moveScores[set][j] -= pieceValue(tmpExtra) - pieceValue(tmpPiece) + weights[3];

                }

                if (MoveCode.hasCheckFlag(move))
                    moveScores[set][j] -= weights[29];
            } else if (threats[tmpTRow][tmpTCol] > 0) {
                if (supports[tmpTRow][tmpTCol] == 1) {
                    moveScores[set][j] += pieceValue(tmpPiece) -
                            ((tmpPiece == 2 || tmpPiece == 3) ? weights[16] : weights[22]);
                } else if (threats[tmpTRow][tmpTCol] >= supports[tmpTRow][tmpTCol]) {
                    moveScores[set][j] += weights[23] + pieceValue(tmpPiece) / weights[4];
                } else {
                    boolean pawnDefend;
                    // Looks for code 3 (white to move) or code 2 (black to move) on the two
                    // diagonal squares one rank index away; an uncovered piece worth under 4 gets
                    // weights[5], as do codes 2 and 3.
                    if (board.whiteToMove)
                        pawnDefend = board.board[tmpTRow + 1][tmpTCol + 1] == 3
                                || board.board[tmpTRow + 1][tmpTCol - 1] == 3;
                    else
                        pawnDefend = board.board[tmpTRow - 1][tmpTCol + 1] == 2
                                || board.board[tmpTRow - 1][tmpTCol - 1] == 2;

                    boolean weakPiece = !pawnDefend && pieceValue(tmpPiece) < 4;
                    moveScores[set][j] += (tmpPiece != 2 && tmpPiece != 3 && !weakPiece) ? pieceValue(tmpPiece)
                            / weights[6] : weights[5];
                }

            } else if (tmpPiece == 2) {
                // Codes 2 and 3 landing diagonally next to an occupied square move earlier by
                // weights[7]; the file guards keep the lookups within columns 2 to 9.
                if ((tmpTCol < 9 && board.board[tmpTRow + 1][tmpTCol + 1] != 0) ||
                        (tmpTCol > 2 && board.board[tmpTRow + 1][tmpTCol - 1] != 0)) {
                    moveScores[set][j] -= weights[7];

                }
            } else if (tmpPiece == 3) {
                if ((tmpTCol < 9 && board.board[tmpTRow - 1][tmpTCol + 1] != 0) ||
                        (tmpTCol > 2 && board.board[tmpTRow - 1][tmpTCol - 1] != 0)) {
                    moveScores[set][j] -= weights[7];
                }
            }

            /**  Moving away from an attacked square  **/
            if (threats[tmpFRow][tmpFCol] > 0) {
                if (supports[tmpFRow][tmpFCol] == 0) {
                    moveScores[set][j] -= pieceValue(tmpPiece) + weights[8];
                } else {
                    boolean pawnSupport;
                    if (board.whiteToMove)
                        pawnSupport = board.board[tmpFRow + 1][tmpFCol + 1] == 3
                                || board.board[tmpFRow + 1][tmpFCol - 1] == 3;
                    else
                        pawnSupport = board.board[tmpFRow - 1][tmpFCol + 1] == 2
                                || board.board[tmpFRow - 1][tmpFCol - 1] == 2;

                    if (threats[tmpFRow][tmpFCol] > supports[tmpFRow][tmpFCol]) {
                        moveScores[set][j] -= weights[24] + pieceValue(tmpPiece) / weights[9];
                    } else if (threats[tmpFRow][tmpFCol] == supports[tmpFRow][tmpFCol]) {
                        moveScores[set][j] -= pawnSupport ? pieceValue(tmpPiece) - weights[25]
                                : pieceValue(tmpPiece) / weights[10];
                    } else {
                        moveScores[set][j] -= pawnSupport ? pieceValue(tmpPiece) / weights[10] - weights[25]
                                : pieceValue(tmpPiece) / weights[11];
                    }
                }

            }

            // Everything so far is scaled by weights[31]; the piece-specific, check, promotion and
            // history terms below are not.
            moveScores[set][j] = moveScores[set][j] * weights[31];

            switch (tmpPiece) {
                case 2:
                    // For code 2, a white piece on a diagonal neighbour one rank index above the
                    // source that black attacks pushes the move later by weights[30].
                    if ((ChessBoard.isWhitePiece(board.board[tmpFRow + 1][tmpFCol + 1]) &&
                            board.blackAttacks[tmpFRow + 1][tmpFCol + 1] > 0) ||
                            (ChessBoard.isWhitePiece(board.board[tmpFRow + 1][tmpFCol - 1]) &&
                                    board.blackAttacks[tmpFRow + 1][tmpFCol - 1] > 0))
                        moveScores[set][j] += weights[30];

                    // Example: target file index 5 subtracts penalties[5] = 0.045.
                    if (tmpTCol > 3 && tmpTCol < 8)
                        moveScores[set][j] -= penalties[tmpTCol];
                    // Index tmpTCol - 2 maps file indices 2 to 9 onto 0 to 7.
                    if (pawnsAnalyzed && PawnStructure.passedOwn[tmpTCol - 2]) {
                        moveScores[set][j] -= weights[33];
                    }
                    break;
                case 3:
                    if (tmpTCol > 3 && tmpTCol < 8)
                        moveScores[set][j] -= penalties[tmpTCol];
                    if ((ChessBoard.isBlackPiece(board.board[tmpFRow - 1][tmpFCol + 1]) &&
                            board.whiteAttacks[tmpFRow - 1][tmpFCol + 1] > 0) ||
                            (ChessBoard.isBlackPiece(board.board[tmpFRow - 1][tmpFCol - 1]) &&
                                    board.whiteAttacks[tmpFRow - 1][tmpFCol - 1] > 0))
                        moveScores[set][j] += weights[30];
                    if (pawnsAnalyzed && PawnStructure.passedOpp[tmpTCol - 2]) {
                        moveScores[set][j] -= weights[33];
                    }
                    break;
		case 4: 
			// Codes 4 to 7 move earlier by how much their table value rises from source to target,
			// scaled by 0.08 or 0.1 and weights[35] = 2.0; a target with more than one attacker in
			// whiteAttacks for even codes, or blackAttacks for odd ones, subtracts 0.05 more.
			moveScores[set][j] -= (Evaluator.knightTable[tmpTRow][tmpTCol] -
				Evaluator.knightTable[tmpFRow][tmpFCol]) * 0.08F * weights[35];
			if (board.whiteAttacks[tmpTRow][tmpTCol] > 1)
				moveScores[set][j] -= 0.05F;
			if (MoveCode.hasCheckFlag(move))
				moveScores[set][j] -= weights[27];
			break;
		case 5:
			// Odd codes read the tables at row 11 - row, which maps rank indices 2 to 9 onto 9 to
			// 2.
			moveScores[set][j] -= (Evaluator.knightTable[11-tmpTRow][tmpTCol] -
				Evaluator.knightTable[11-tmpFRow][tmpFCol]) * 0.08F * weights[35];
			if (board.blackAttacks[tmpTRow][tmpTCol] > 1)
				moveScores[set][j] -= 0.05F;
			if (MoveCode.hasCheckFlag(move))
				moveScores[set][j] -= weights[27];
			break;
		case 6:
			moveScores[set][j] -= (Evaluator.bishopTable[tmpTRow][tmpTCol] - 
				Evaluator.bishopTable[tmpFRow][tmpFCol]) * 0.1F * weights[35];
			if (board.whiteAttacks[tmpTRow][tmpTCol] > 1)
				moveScores[set][j] -= 0.05F;
			break;
		case 7:
			moveScores[set][j] -= (Evaluator.bishopTable[11-tmpTRow][tmpTCol] - 
				Evaluator.bishopTable[11-tmpFRow][tmpFCol]) * 0.1F * weights[35];
			if (board.blackAttacks[tmpTRow][tmpTCol] > 1)
				moveScores[set][j] -= 0.05F;
			break;
		case 8:
			// Codes 8 and 9 add centerBonus; a change of file also subtracts weights[34] times the
			// drop in ownPawnCounts or oppPawnCounts from source file to target file.
			moveScores[set][j] += centerBonus[tmpTRow][tmpTCol];
			if ((board.whiteAttacks[tmpTRow][tmpTCol] > 1))
				moveScores[set][j] -= 0.05F;
			if (MoveCode.hasCheckFlag(move))
				moveScores[set][j] -= weights[28];
			if (pawnsAnalyzed && tmpFCol != tmpTCol)
			{
				moveScores[set][j] -= (PawnStructure.ownPawnCounts[tmpFCol-2] -
					PawnStructure.ownPawnCounts[tmpTCol-2]) * weights[34];
			}
			break;
		case 9: 
			moveScores[set][j] += centerBonus[tmpTRow][tmpTCol];
			if (board.blackAttacks[tmpTRow][tmpTCol] > 1)
				moveScores[set][j] -= 0.05F;
			if (MoveCode.hasCheckFlag(move))
				moveScores[set][j] -= weights[28];
			if (pawnsAnalyzed && tmpFCol != tmpTCol)
			{
				moveScores[set][j] -= (PawnStructure.oppPawnCounts[tmpFCol-2] -
					PawnStructure.oppPawnCounts[tmpTCol-2]) * weights[34];
			}
			break;
		case 10: 
		case 11:
			// Codes 10 and 11 add threatBonus, and a checking move is moved by weights[26].
			moveScores[set][j] += threatBonus[tmpTRow][tmpTCol];
			if (MoveCode.hasCheckFlag(move))
				moveScores[set][j] -= weights[26];
			break;
		case 12: 
			// For codes 12 and 13, castling moves earlier by 0.25. Other moves follow the change
			// in bonusTable, scaled by 0.75, when total material is under 27; with more material
			// they are pushed later by 1.0 before ply 30 and by 0.1 after it.
			if (MoveCode.isCastleMove(move))
			{
				moveScores[set][j] -= 0.25F;
				break;
			}
			if (board.whiteMaterial + board.blackMaterial < 27.0F)
			{
				moveScores[set][j] -= 0.75F * (Evaluator.bonusTable[tmpTRow][tmpTCol] -
					Evaluator.bonusTable[tmpFRow][tmpFCol]);
			} else if (board.ply < 30) {
				moveScores[set][j] +=  1.0F;
			} else {
				moveScores[set][j] +=  0.1F;
			}
			break;
		case 13:
			if (MoveCode.isCastleMove(move))
			{
				moveScores[set][j] -= 0.25F;
				break;
			}
			if (board.whiteMaterial + board.blackMaterial < 27.0F)
			{
				moveScores[set][j] -= 0.75F * (Evaluator.bonusTable[11-tmpTRow][tmpTCol] -
					Evaluator.bonusTable[11-tmpFRow][tmpFCol]);
				} else if (board.ply < 30) {
					moveScores[set][j] +=  1.0F;
				} else {
					moveScores[set][j] +=  0.1F;
				}
			break;
		default:
			break;
		}

            if (MoveCode.hasCheckFlag(move)) {
                // Checks are ranked by the target square's attack state: weights[12] when it is
                // unattacked, weights[13] when its side has more attackers, weights[14] for a
                // single attacker, weights[15] otherwise.
                if (threats[tmpTRow][tmpTCol] == 0)
                    moveScores[set][j] -= weights[12];
                else if (supports[tmpTRow][tmpTCol] > threats[tmpTRow][tmpTCol])
                    moveScores[set][j] -= weights[13];
                else if (threats[tmpTRow][tmpTCol] == 1)
                    moveScores[set][j] -= weights[14];
                else
                    moveScores[set][j] -= weights[15];

            }
            if (MoveCode.hasPromotion(move)) {
                // A promotion moves earlier by the promoted piece's value minus 1, for example 8
                // for a code-10 piece.
                moveScores[set][j] -= pieceValue(MoveCode.getPromotion(move)) - 1;
            }
            // History counts for this ply lower the score by orderWeight per unit.
            moveScores[set][j] -= HistoryTable.orderWeight * history.get(move, set);

        }

        sortMoves(moveScores[set], moves, count);

        // -1 tells callers that no cutoff move was found.
        return -1;
    }

    /**
     * Sorts array ascending over [lowerIndex, upperIndex] and applies every swap to array2 as
     * well, so moves stay paired with their scores; the middle element's value is the pivot, and
     * equal scores may change order.
     */
    private static final void quickSort(float array[], int array2[], int lowerIndex, int upperIndex) {

        int i_ = lowerIndex;
        int j_ = upperIndex;
        float tmp;
        int tmp2;

        // Ranges of one element, or empty ones where upper is below lower, need no work.
        if (upperIndex > lowerIndex) {
            float pivot = array[(lowerIndex + upperIndex) / 2];

            while (i_ <= j_) {
                while (i_ < upperIndex && array[i_] < pivot) {
                    i_++;
                }
                while (j_ > lowerIndex && array[j_] > pivot) {
                    j_--;
                }
                if (i_ <= j_) {
                    tmp = array[i_];
                    tmp2 = array2[i_];
                    array[i_] = array[j_];
                    array2[i_] = array2[j_];
                    array[j_] = tmp;
                    array2[j_] = tmp2;
                    i_++;
                    j_--;
                }
            }
            if (lowerIndex < j_) quickSort(array, array2, lowerIndex, j_);
            if (i_ < upperIndex) quickSort(array, array2, i_, upperIndex);
        }
    }

    /**
     * A count of 0 or 1 gives an empty or single range, which quickSort leaves untouched.
     */
    private static final void sortMoves(float[] result, int[] array2, int count) {
        quickSort(result, array2, 0, count - 1);
    }

    /**
     * Material values by piece code; any code not listed, including 0 and codes 12 and 13, is
     * worth 0, which is what a move with no extra piece adds in the futility tests.
     */
    private static int pieceValue(int piece) {
        int val;
        switch (piece) {
            case 2:
            case 3:
                val = 1;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                val = 3;
                break;
            case 8:
            case 9:
                val = 5;
                break;
            case 10:
            case 11:
                val = 9;
                break;
            default:
                val = 0;
        }
        return val;
    }

    /**
     * Prepares an untimed search: sets the board, fixes searchDepth at 20 for run and initialises
     * the evaluator.
     */
    public final void prepareSearch(ChessBoard root, int plies) {
        board = root;
        searchDepth = 20;
        defaultEvaluator.init(root, this);
    }

    public final void run() {
        // Cleared so that a stop left over from an earlier search does not end this one.
        stopped = false;

        // Without a pending time control, the search runs to searchDepth with no time limit.
        if (!searchPending) {
            int plyMax = searchDepth;
            findBestMove(board, plyMax, Integer.MAX_VALUE);
            return;
        }

        // In sudden death (no increment, no move count), contempt grows as the opponent's clock
        // runs low: four times the base under 10000, twice under 20000, the base otherwise.
        // Example: a base of 0.25 becomes 1.0 under 10000.
        if (incrementTime == 0 && movesPerSession == 0)
            if (opponentTime < 10000) threshold = 4.0F * baseThreshold;
            else if (opponentTime < 20000) threshold = 2.0F * baseThreshold;
            else threshold = baseThreshold;

        // With more than 20000 left for the opponent and total material under 14, contempt is
        // halved, overriding the scaling above.
        if (opponentTime > 20000 && (board.whiteMaterial + board.blackMaterial < 14.0F))
            threshold = baseThreshold / 2.0F;

        // Timed searches may go to 79 plies, the cap of tmpMoves, and time decides where they
        // stop.
        int plyMax = 79;

        // Without a move count, the budget is a fraction of the remaining time that grows with the
        // ply: 1/60 before ply 20, then 1/50, then 1/40, and 1/35 from ply 40. For example, 60000
        // left at ply 25 gives 1200.
        int timeBudget;
        int myLow = 0;
        //Calculate time for a control of movesPerSession moves
        if (movesPerSession > 0) {
            // Maps the game ply to the moves left in the session, a countdown that repeats every
            // 2*movesPerSession plies. Black uses ply-1 so both sides of a move get the same
            // value. Example: 40 moves, ply 10 with white to move gives 10 % 80 / 2 = 5, so 41 - 5
            // = 36.
            int movesLeft = movesPerSession + 1 - ((board.whiteToMove) ? board.ply : board.ply - 1) % (movesPerSession << 1) / 2;

            // Division by movesPerSession is safe only because this branch requires it > 0.
            int timeEst = (timeRemaining - (baseTime / movesPerSession) * movesLeft);
            // Example: 40 moves, 300000 base, 250000 left and 36 moves to go give timeEst = 250000
            // - 7500 * 36 = -20000, myLow = -20000 / 36 = -555 and movesBoost = 300000 / 40 =
            // 7500, so the budget is 6945.
            int movesBoost = ((baseTime > timeRemaining) ? baseTime
                    : timeRemaining) / movesPerSession;
            // The divisor is never below 2, which avoids division by zero or a negative count when
            // movesLeft is 2 or less.
            myLow += timeEst / ((movesLeft > 2) ? movesLeft : 2);
            timeBudget = movesBoost + myLow;
        } else if (board.ply < 20)
            timeBudget = timeRemaining / 60;
        else if (board.ply < 30)
            timeBudget = timeRemaining / 50;
        else if (board.ply < 40)
            timeBudget = timeRemaining / 40;
        else timeBudget = timeRemaining / 35;
        // With an increment and more than 20000 beyond it left, two thirds of the increment are
        // added: an increment of 3000 adds (3000 / 3) << 1 = 2000.
        if (incrementTime > 0 && timeRemaining > 20000 + incrementTime)
            timeBudget += (incrementTime / 3) << 1;

        // score is the previous search's result, so this tests the outcome of the last move
        // searched.
        boolean losing = score < -5.0F;

        // In sudden death, trailing by more than 5 with the opponent under 10000 cuts the budget
        // to a quarter. Then a time lead over an opponent with more than 60000 adds a twelfth of
        // the lead: 120000 against 90000 adds 2500.
        if (incrementTime == 0 && opponentTime < 10000 && losing)
            timeBudget /= 4;
        //Use part of the time lead over the opponent
        if (timeRemaining - opponentTime > 0 && opponentTime > 60000)
            timeBudget += (timeRemaining - opponentTime) / 12;

        // findBestMove sets timeLimit again from the same budget when it starts.
        timeLimit = timeBudget;
        findBestMove(board, plyMax, timeBudget);
    }

}
