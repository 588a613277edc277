import java.util.Arrays;

    /*
    History of heuristic evaluation values per ply, indexed by the from- and to-square of a move.
    Each update blends the new value into the stored one with exponential decay.
    */
    
public final class HistoryTable {    
    
    private float[][][] table;
    
    private static float decay = 0.8818f;
    private static float learnRate = (1.0f - decay);
    private static float maxValue = 17.9f;   
    public static float minUpdate = 0.568f;
    public static float initialValue = 0.213f;
    public static float orderWeight = 2.36f;
    
    public HistoryTable() {
        // 20 plies by 64 source squares by 64 target squares.
        table = new float[20][64][64];
        clear();
    }
        
    public final void clear() {
        for(int i = 0; i < 20; i++) {
            for(int j = 0; j < 64; j++) {
                Arrays.fill(table[i][j], initialValue);
            }
        }
    }
    
    public final void update(int encodedMove, float heuristicValue, int ply) {

        // Plies 20 and deeper are not stored, and get returns 0 for them.
        if(ply >= 20) return;
        // Only the upper end is clamped.
        if(heuristicValue > maxValue) heuristicValue = maxValue;
        
        // Board indices 2 to 9 map to square (rank - 2) * 8 + (file - 2); for example, rank 9 and
        // file 9 give 63.
        int fromSquare = ((MoveCode.getSourceRank(encodedMove) - 2) << 3) + MoveCode.getSourceFile(encodedMove) - 2;
        int toSquare = ((MoveCode.getTargetRank(encodedMove) - 2) << 3) + MoveCode.getTargetFile(encodedMove) - 2;
        
        // Exponential average: starting from 0.213, an update with 17.9 gives 0.1182 * 17.9 +
        // 0.8818 * 0.213 ≈ 2.30.
        table[ply][fromSquare][toSquare] = learnRate * heuristicValue + decay * table[ply][fromSquare][toSquare];
    }
            
    // return the stored heuristic evaluation score
    public final float get(int encodedMove, int ply) {
        
        int fromSquare = ((MoveCode.getSourceRank(encodedMove) - 2) << 3) + MoveCode.getSourceFile(encodedMove) - 2;
        int toSquare = ((MoveCode.getTargetRank(encodedMove) - 2)<< 3) + MoveCode.getTargetFile(encodedMove) - 2;
        
        if(ply < 20) return table[ply][fromSquare][toSquare];
        else return 0;
    }    
}
