public final class RepetitionTracker {
    
    /**
     * Static, so all instances share the last three moves per depth. The constructor resets write
     * positions and stored moves.
     */
    private static int[][] recentMoves = new int[20][3];
    private static int[] moveCounts = new int[20];
    
    public RepetitionTracker() {
        for(int i = 0; i < 20; i++) moveCounts[i] = recentMoves[i][0] = recentMoves[i][1] = recentMoves[i][2] = 0;
    }
    
    public final void record(int encodedMove, int depth) {
        
        // Depths 20 and deeper are ignored.
        if(depth < 20) {
            // The write position cycles 0, 1, 2, 0, overwriting the oldest move.
            recentMoves[depth][moveCounts[depth]] = encodedMove;
            if(moveCounts[depth] == 2) {
                moveCounts[depth] = 0;
            } else
                moveCounts[depth]++;
        }
    }
    
    public final boolean hasRepetition(int depth) {
        
        // Slots never written hold 0, which is no move, so they are no repetition. No depth check
        // here, so depth must be below 20.
        if(recentMoves[depth][0] == recentMoves[depth][1] && recentMoves[depth][1] != 0 ||
           recentMoves[depth][1] == recentMoves[depth][2] && recentMoves[depth][2] != 0 ||
           recentMoves[depth][0] == recentMoves[depth][2] && recentMoves[depth][2] != 0)
            return true;
        else
            return false;
    }
    
    public final int getRepeatedMove(int depth) {
        
        if(depth < 20) {
            if(recentMoves[depth][0] == recentMoves[depth][1])
                return recentMoves[depth][0];
            else if(recentMoves[depth][1] == recentMoves[depth][2])
                return recentMoves[depth][1];
            else if(recentMoves[depth][0] == recentMoves[depth][2])
                return recentMoves[depth][0];
        }
        // Returns -1 for depths 20 and up, or when no two stored moves match.
        return -1;
    }
    
    public final boolean containsMove(int move, int depth) {
        if(move == recentMoves[depth][2]) return true;
        if(move == recentMoves[depth][1]) return true;
        if(move == recentMoves[depth][0]) return true;
        return false;
    }
    
}
