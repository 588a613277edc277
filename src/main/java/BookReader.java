/*
 * Reads an opening book stored as two files: an .idx file of 13-byte records sorted by hash key
 * (8-byte key, 4-byte offset into .bin, 1-byte move count), and a .bin file of 10-byte move
 * records (int move, short wins, short losses, one short skipped). pickMove calls findEntry to
 * locate a position by binary search, then seeks into .bin and chooses a move at random, weighted
 * by its win record. Each method seeks before reading, because both share the two file pointers.
 */
import java.io.RandomAccessFile;
import java.util.Random;

public final class BookReader {
    
    private RandomAccessFile indexFile, binFile;
    /**
     * Reused on every call to hold one position's moves and the running sums of their weights.
     */
    private int[] moves = new int[128];
    private int[] cumulativeStrength = new int[128];
    private Random rand;
    
    public BookReader(String openingBook) {
        // Seeding with the clock gives a different move sequence in each run.
        rand = new Random(System.currentTimeMillis());
        try {
            indexFile = new RandomAccessFile(openingBook + ".idx", "r");
            binFile = new RandomAccessFile(openingBook + ".bin", "r");
        }           
        catch(Exception e) {e.printStackTrace();}
    }
    
    // binary search, returns -1 if not found
    private long findEntry(long hashKey) {
        
        try {
            long pointer;
            long min = 0;
            // Index of the last 13-byte record; an empty index gives -1, so the loop is skipped
            // and -1 is returned.
            long max = indexFile.length()/13 - 1;
            
            while(min <= max) {
                pointer = (min + max) / 2;
                indexFile.seek(pointer * 13);
                
                long value = indexFile.readLong();
                if(value < hashKey)
                    min = pointer + 1;
                else if(value > hashKey)
                    max = pointer - 1;
                else
                    return pointer;
            }
        }
        catch(Exception e) {e.printStackTrace();}
        return -1;
    }
    
    // returns an encoded move for a given position, or -1 when none could be found
    public final int pickMove(long hashKey) {
        
        try {
            long entryPointer;            
            if((entryPointer = findEntry(hashKey)) < 0) 
                return -1;
            
            // walk to the bin file and collect moves
            indexFile.seek(entryPointer * 13 + 8);           
            // The 4-byte offset is read as a signed int and widened to long for the seek into the
            // .bin file.
            long binAddress = indexFile.readInt();
            // A single unsigned byte, so a position lists 0 to 255 moves.
            int numberOfMoves = indexFile.read();
            
            binFile.seek(binAddress);
            
            int c = 0;
            for(int i = 0; i < numberOfMoves; i++) {              
                   moves[i] = binFile.readInt();
                   short wins = binFile.readShort();
                   short losses = binFile.readShort();
                   binFile.readShort();    
                   
                   int moveStrength;
                   // Raising zero counts to 1 keeps the divisor losses + wins at 2 or more.
                   if(wins <= 0) wins = 1;
                   if(losses <= 0) losses = 1;
                   // Integer arithmetic: 30 wins and 10 losses give 30 * (3000 / 40) = 2250. A move
                   // with few wins against many losses can score 0.
                   moveStrength = (wins * (wins * 100 / (losses + wins)));
                   
                   c = c + moveStrength;   
                   cumulativeStrength[i] = c;     
            }
            
            // now roll the dice
            int rdm = rand.nextInt(c);
            for(int i = 0; i < numberOfMoves; i++) {
                if(rdm < cumulativeStrength[i])
                    return moves[i];
            }
        }          
        catch(Exception e) {e.printStackTrace();}
        return -1;
    }
    
    
}
