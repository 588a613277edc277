/**
 * One combination of the four castling rights, as held in ChessBoard.castlingStates. Each right is
 * 1 while it is held: A and B belong to white, C and D to black.
 */
public final class CastlingState {

    public int castleRightA, castleRightB, castleRightC, castleRightD;
    /**
     * Position of this state in ChessBoard.castlingStates.
     */
    public int index;

    public CastlingState(int rightA, int rightB, int rightC, int rightD, int indexIn) {
        castleRightA = rightA;
        castleRightB = rightB;
        castleRightC = rightC;
        castleRightD = rightD;
        index = indexIn;
    }
}
