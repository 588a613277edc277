/**
 * Converts moves between the packed int form and text. toCoordinates writes a move as source and
 * target squares plus an optional lower-case promotion letter, for the WinBoard protocol. findMove
 * works the other way: it takes the parts of a parsed move, asks the board to generate all moves
 * into board.tempBuffer, and returns the first generated move whose fields match. findMove
 * therefore needs the board set to the position where the move is played, and it overwrites
 * tempBuffer.
 */
public final class MoveFormatter {
    
    private ChessBoard board;
    
    public MoveFormatter(ChessBoard boardIn) {
        board = boardIn;
    }
    
    // converts move to coordinate notation for the WinBoard protocol
    public static String toCoordinates(int encodedMove) {
        
        // Castling is tested first and written as letter O, unlike the digit zeros used by
        // moveToText.
        if(!MoveCode.isCastleMove(encodedMove)) {
            String fromFile = "";
            String toFile = "";
     
            // A file outside 2 to 9 leaves the empty string in the output.
            switch(MoveCode.getSourceFile(encodedMove)) {
                case 2: fromFile = "a";break;
                case 3: fromFile = "b";break;
                case 4: fromFile = "c";break;
                case 5: fromFile = "d";break;
                case 6: fromFile = "e";break;
                case 7: fromFile = "f";break;
                case 8: fromFile = "g";break;
                case 9: fromFile = "h";break;
            }
            switch(MoveCode.getTargetFile(encodedMove)) {
                case 2: toFile = "a";break;
                case 3: toFile = "b";break;
                case 4: toFile = "c";break;
                case 5: toFile = "d";break;
                case 6: toFile = "e";break;
                case 7: toFile = "f";break;
                case 8: toFile = "g";break;
                case 9: toFile = "h";break;
            }            
            
            // The promotion letter comes from pieceLetters in lower case, so codes 10 and 11 both
            // print 'q'.
            return "" + fromFile + (MoveCode.getSourceRank(encodedMove) - 1) + toFile + (MoveCode.getTargetRank(encodedMove) - 1) + 
                            ((MoveCode.hasPromotion(encodedMove)) ? "" + Character.toLowerCase(MoveCode.pieceLetters[MoveCode.getPromotion(encodedMove)]) : "");
        }
        else {
            // Castling to file 4 is queenside; any other castle target prints the kingside form.
            if(MoveCode.getTargetFile(encodedMove) == 4)
                return "O-O-O";
            else
                return "O-O";
        }         
    }
    
    // generate all legal moves and try to find a match with specified parameters
    public final int findMove(int sourcePiece, int sourceRank, int sourceFile, int targetRank, int targetFile, boolean castleP, String sanMove) {
        
        // The loops below read only the first nMoves entries and return the earliest match in
        // generation order.
        int nMoves = board.generateAllMoves(board.tempBuffer);
        
        if(castleP) {
            // "O-O-O" is longer than three characters and selects the castle to file 4; "O-O"
            // selects file 8.
            if(sanMove.length() > 3) {
                for(int i = 0; i < nMoves; i++) {
                    int obMove = board.tempBuffer[i];
                    if(MoveCode.isCastleMove(obMove)) {
                        if(MoveCode.getTargetFile(obMove) == 4) return obMove;
                    }
                }
            }
            else {
                for(int i = 0; i < nMoves; i++) {
                    int obMove = board.tempBuffer[i];
                    if(MoveCode.isCastleMove(obMove)) {
                        if(MoveCode.getTargetFile(obMove) == 8) return obMove;
                    }
                }
            }
        }
        else {
            // OR-ing in the low bit maps codes 2 and 3, the two pawn codes, to 3.
            if((sourcePiece | 1) == 3) { // pawn move
                // A target rank of 0 means none was given, so the pawn move is matched by source
                // file and target file only.
                if(targetRank == 0) {
                    for(int i = 0; i < nMoves; i++) {
                        int obMove = board.tempBuffer[i];
                        if(MoveCode.getPiece(obMove) == sourcePiece)
                            if(MoveCode.getTargetFile(obMove) == targetFile)
                                if(MoveCode.getSourceFile(obMove) == sourceFile) return obMove;
                    }
                }
                else {
                    // With a target square given, source file and rank are ignored and the first
                    // pawn move to that square wins.
                    for(int i = 0; i < nMoves; i++) {
                        int obMove = board.tempBuffer[i];
                        if(MoveCode.getPiece(obMove) == sourcePiece)
                            if(MoveCode.getTargetRank(obMove) == targetRank)
                                if(MoveCode.getTargetFile(obMove) == targetFile) return obMove;
                    }
                }
            }
            else {
                // With no source file or rank, the first move of this piece to the target square
                // is taken.
                if(sourceFile == 0 && sourceRank == 0) {
                    for(int i = 0; i < nMoves; i++) {
                        int obMove = board.tempBuffer[i];
                        if(MoveCode.getPiece(obMove) == sourcePiece)
                            if(MoveCode.getTargetRank(obMove) == targetRank)
                                if(MoveCode.getTargetFile(obMove) == targetFile) return obMove;
                    }
                }
                else {
                    // Only a source file was given, so it separates two such pieces that reach the
                    // same square.
                    if(sourceRank == 0) {
                        for(int i = 0; i < nMoves; i++) {
                            int obMove = board.tempBuffer[i];
                            if(MoveCode.getPiece(obMove) == sourcePiece)
                                if(MoveCode.getTargetRank(obMove) == targetRank)
                                    if(MoveCode.getTargetFile(obMove) == targetFile)
                                        if(MoveCode.getSourceFile(obMove) == sourceFile) return obMove;
                        }
                    }
                    else {
                        // A source rank is given here, and only the rank is compared even if a
                        // file was also given.
                        for(int i = 0; i < nMoves; i++) {
                            int obMove = board.tempBuffer[i];
                            if(MoveCode.getPiece(obMove) == sourcePiece)
                                if(MoveCode.getTargetRank(obMove) == targetRank)
                                    if(MoveCode.getTargetFile(obMove) == targetFile)
                                        if(MoveCode.getSourceRank(obMove) == sourceRank) return obMove;
                        }
                    }
                }
            }            
        }
        // No generated move matched, which includes castling that is not among the generated
        // moves.
        return -1;
    }
}
