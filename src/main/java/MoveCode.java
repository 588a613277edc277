/**
 * Moves are packed into one int, four bits per field from the low end: piece, source rank, source
 * file, target rank, target file, captured piece, promotion piece, then the en-passant flag at bit
 * 28 and the check flag at bit 29. Ranks and files are board indices 2 to 9, so file 2 prints as
 * 'a' and rank 2 as '1'.
 */
public final class MoveCode {
    
    /**
     * Indexed by piece code: even codes are lower case and odd codes upper case, and codes 0 and 1
     * both print '.'.
     */
    public final static char[] pieceLetters = {'.', '.', 'p', 'P', 'n', 'N', 'b', 'B', 'r', 'R', 'q', 'Q', 'k', 'K'};
    /**
     * Indexed by board file minus 2, so file 2 is 'a' and file 9 is 'h'.
     */
    private  static char[] fileLetters = {'a','b','c','d','e','f','g','h'};
    
    public final static int getSourceRank(int encodedMove) {
        
        return (encodedMove & 0x000F0) >> 4;
    }
    
    public final static int getSourceFile(int encodedMove) {
        
        return (encodedMove & 0x00F00) >> 8;
    }
    
    public final static int getTargetRank(int encodedMove) {
        
        return (encodedMove & 0x0F000) >> 12;
    }
    
    public final static int getTargetFile(int encodedMove) {
        
        return (encodedMove & 0xF0000) >> 16;
    }
    
    public final static int getPiece(int encodedMove) {
        
        return (encodedMove & 0x0000F);
    }
    
    public final static boolean hasExtra(int encodedMove) {
        
        // The mask leaves out bit 31, so the masked value is never negative and "> 0" means the
        // captured-piece field is set.
        if((encodedMove & 0xF00000) > 0)
            return true;
        else
            return false;
    }
    
    public final static int getExtra(int encodedMove) {
        
        return (encodedMove & 0xF00000) >> 20;
    }
    
    public final static boolean hasPromotion(int encodedMove) {
        
        // Nonzero bits 24 to 27 mean a promotion piece code is stored.
        if((encodedMove & 0xF000000) > 0)
            return true;
        else
            return false;
    }
    
    public final static int getPromotion(int encodedMove) {
        
        return (encodedMove & 0xF000000) >> 24;
    }
    
    public final static boolean isEnPassant(int encodedMove) {
        if((encodedMove & 0x10000000) > 0)
            return true;
        return false;
    }
    
    public final static boolean hasCheckFlag(int encodedMove) {
        if((encodedMove & 0x20000000) > 0)
            return true;
        return false;
    }
    
    public final static int withCheckFlag(int encodedMove) {
        return encodedMove | 0x20000000;
    }
    
    public final static boolean isCastleMove(int encodedMove) {
        
        // Shifting out the low bit matches piece codes 12 and 13, the two kings. A king on file 6
        // (e) moving to file 8 (g) or 4 (c) counts as castling, whatever its ranks.
        if(((encodedMove & 0x0000E) >> 1) == 6 && getSourceFile(encodedMove) == 6) {
            if((encodedMove & 0xF0000) >> 16 == 8 ||(encodedMove & 0xF0000) >> 16 == 4)
                return true;
        }
        return false;
    }
    
    // encoding methods
    public final static int encodeMove(int fromRank, int fromFile, int toRank, int toFile, int movingPiece, int capturedPiece) {
        
        // Arguments are not masked, so each must fit in 4 bits; a larger value would spill into
        // the next field.
        return movingPiece | (fromRank << 4) | (fromFile << 8) | (toRank << 12) | (toFile << 16) | (capturedPiece << 20);
    }
    
    public final static int encodeMoveWithPromotion(int fromRank, int fromFile, int toRank, int toFile, int movingPiece, int capturedPiece, int promotionPiece) {
        
        // With promotionPiece 0 both branches give the same value, since 0 shifted adds no bits.
        if(promotionPiece == 0)
            return movingPiece | (fromRank << 4) | (fromFile << 8) | (toRank << 12) | (toFile << 16) | (capturedPiece << 20);
       else
            return movingPiece | (fromRank << 4) | (fromFile << 8) | (toRank << 12) | (toFile << 16) | (capturedPiece << 20) | (promotionPiece << 24);
    }
    
    public final static int encodeEnPassant(boolean white, int fromFile, int toFile) {
        // For white the result holds piece code 2 moving from rank 6 to rank 7 and capturing code
        // 3; for black, code 3 moves from rank 5 to rank 4 and captures code 2.
        if(white) {
            // Bit 28 is set here, which isEnPassant reports.
            return 0x62 | (fromFile << 8) | 0x7000 | (toFile << 16) | 0x300000 | 0x10000000;
        }
        else
            return 0x53 | (fromFile << 8) | 0x4000 | (toFile << 16) | 0x200000 | 0x10000000;
    }
    
    // converts an encoded move to human readable notation
    public final static String moveToText(int encodedMove) {
        String s = "";
        
        if(!isCastleMove(encodedMove)) {
            // Pawns (codes 2 and 3) get no letter. For other pieces, OR-ing in the low bit picks
            // the upper-case letter for both colours.
            if(((encodedMove >> 1) & 0x07) != 1)
                s = s + pieceLetters[(encodedMove | 0x01) & 0x0F];
            
            s = s + fileLetters[MoveCode.getSourceFile(encodedMove) - 2] + "" + (((encodedMove & 0x000F0) >> 4) - 1);
            
            // An empty captured field prints '-' and any captured piece prints 'x'. A knight (code
            // 5) going from file 8, rank 2 to file 7, rank 4 prints "Ng1-f3".
            if(((encodedMove & 0xF00000) >> 20) == 0)
                s= s + "-";
            else
                s = s + "x";
            
            s = s + fileLetters[((encodedMove & 0xF0000) >> 16) - 2] + "" + (((encodedMove & 0x0F000) >> 12) - 1);
            
            return s;
        }
        else {
            // Castling to file 4 is queenside; the only other target isCastleMove accepts is file
            // 8.
            if(((encodedMove & 0xF0000) >> 16) == 4)
                return "0-0-0";
            else
                return "0-0";
        }
     }
    
    /**
     * Inverse of pieceLetters for codes 0 and 2 to 13. Code 1 is never returned, and an unknown
     * character gives -1.
     */
    public final static int pieceIndex(char pieceChar) {
        switch(pieceChar) {
            case '.':
                return 0;
            case 'p':
                return 2;
            case 'P':
                return 3;
            case 'n':
                return 4;
            case 'N':
                return 5;
            case 'b':
                return 6;
            case 'B':
                return 7;
            case 'r':
                return 8;
            case 'R':
                return 9;
            case 'q':
                return 10;
            case 'Q':
                return 11;
            case 'k':
                return 12;
            case 'K':
                return 13;
        }
        return -1;
    }
}
