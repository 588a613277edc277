/**
 * All results are static, so every instance shares them. Each analyze call overwrites the previous
 * results, and setKey likewise replaces the shared key.
 */
public final class PawnStructure {
    
    public static int[] ownFrontRank = new int[8];
    public static int[] oppFrontRank = new int[8];
    public static int[] ownPawnCounts = new int[8];
    public static int[] oppPawnCounts = new int[8];
    public static boolean[] passedOwn = new boolean[8];
    public static boolean[] passedOpp = new boolean[8];
    public static int ownPawnTotal;
    public static int oppPawnTotal;
    private static long hashKey;
    
    public final void setKey(long keyIn) {
        hashKey = keyIn;
    }
    
    public final long getKey() {
        return hashKey;
    }
    
    public final void analyze(ChessBoard board) {
        
        // collect pawn positions
        // initialize rank array and pawn counts
        // The rear ranks hold each file's least advanced pawn, for the passed pawn tests below.
        int[] ownRearRank = new int[8];
        int[] oppRearRank = new int[8];
        for(int i = 0; i < 8; i++) {
            // 9 and 0 mark a file without opponent or own pawns. Own pawns advance toward higher
            // rank indices, opponent pawns toward lower ones.
            oppFrontRank[i] = ownRearRank[i] = 9;
            ownFrontRank[i] = oppRearRank[i] = oppPawnCounts[i] = ownPawnCounts[i] = 0;
            passedOpp[i] = passedOwn[i] = false;
        }
        ownPawnTotal = oppPawnTotal = 0;
        // Only indices 2 to 9 are squares. Code 2 is an own pawn and 3 an opponent pawn.
        for(int i = 2; i < 10; i++) {
            for(int j = 2; j < 10; j++) {
                switch(board.board[i][j]) {
                    case 2: // own pawn
                        if(ownFrontRank[j-2] < i) ownFrontRank[j-2] = i;
                        if(ownRearRank[j-2] > i) ownRearRank[j-2] = i;
                        ownPawnCounts[j-2]++;
                        ownPawnTotal++;
                        break;
                    case 3: // opp. pawn
                        if(oppFrontRank[j-2] > i) oppFrontRank[j-2] = i;
                        if(oppRearRank[j-2] < i) oppRearRank[j-2] = i;
                        oppPawnCounts[j-2]++;
                        oppPawnTotal++;
                        break;
                }
            }
        }
        
        // scan for passed pawns
        // a) leftmost file
            if(ownPawnCounts[0] > 0 && oppPawnCounts[0] == 0) {
                // Edge files have one neighbour. A pawn counts as passed when its file holds no
                // enemy pawn and every enemy pawn on each neighbouring file, down to the least
                // advanced one, stands level with or behind its front pawn.
                if(oppPawnCounts[1] == 0 || oppRearRank[1] <= ownFrontRank[0])
                    passedOwn[0] = true;
            }
            if(oppPawnCounts[0] > 0 && ownPawnCounts[0] == 0) {
                if(ownPawnCounts[1] == 0 || ownRearRank[1] >= oppFrontRank[0])
                    passedOpp[0] = true;
            }

            // b) rightmost file
            if(ownPawnCounts[7] > 0 && oppPawnCounts[7] == 0) {
                if(oppPawnCounts[6] == 0 || oppRearRank[6] <= ownFrontRank[7])
                    passedOwn[7] = true;
            }
            if(oppPawnCounts[7] > 0 && ownPawnCounts[7] == 0) {
                if(ownPawnCounts[6] == 0 || ownRearRank[6] >= oppFrontRank[7])
                    passedOpp[7] = true;
            }

            // c) other files
            for(int i = 1; i < 7; i++) {
                if(ownPawnCounts[i] > 0 && oppPawnCounts[i] == 0) {
                    // Same test, applied to both neighbours.
                    if(oppPawnCounts[i + 1] == 0 || oppRearRank[i + 1] <= ownFrontRank[i])
                        if(oppPawnCounts[i - 1] == 0 || oppRearRank[i - 1] <= ownFrontRank[i])
                            passedOwn[i] = true;
                }
                // Mirror test for the opponent, with ranks compared the other way.
                if(oppPawnCounts[i] > 0 && ownPawnCounts[i] == 0) {
                    if(ownPawnCounts[i + 1] == 0 || ownRearRank[i + 1] >= oppFrontRank[i])
                        if(ownPawnCounts[i - 1] == 0 || ownRearRank[i - 1] >= oppFrontRank[i])
                            passedOpp[i] = true;
                }
            }
        }  
        public static float structureScore;
}
