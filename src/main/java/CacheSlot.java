/**
 * One stored search result, used by the transposition table and by the quiescence cache of
 * ChessSearch. A new slot is empty, with bound -1.
 */
public final class CacheSlot {

    public int move, secondMove;
    public float score;
    /**
     * Remaining search depth of the result: 79 for mate scores, -9999 for quiescence results.
     */
    public int depth;
    /**
     * 0 upper bound, 1 lower bound, 2 exact, -1 empty.
     */
    public int bound = -1;
    /**
     * Stamp of the search that stored the result.
     */
    public short stamp;
    public long hashKey;

    public final void store(int move, int secondMove, float score, int depth, int bound, short stamp, long hashKey) {
        this.move = move;
        this.secondMove = secondMove;
        this.score = score;
        this.depth = depth;
        this.bound = bound;
        this.stamp = stamp;
        this.hashKey = hashKey;
    }
}
