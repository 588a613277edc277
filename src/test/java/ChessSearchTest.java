import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChessSearchTest {

    /** Both of Black's knight moves allow Rg8 mate, and the move kept from the search before is White's. */
    @Test
    public void answersAPositionLostWhateverItPlaysWithALegalMove() throws Exception {
        ChessSearch search = new ChessSearch(new Settings());
        search.prepareSearch(new ChessBoard(), 20);
        search.setTimeControl(3000, 3000, 0, 0, 0);
        search.run();
        ChessBoard lost = ChessBoardTest.position(false, ".......K", ".....k.P", ".......p", "........",
                "........", "........", "........", "N.....r.");
        search.prepareSearch(lost, 20);
        search.setTimeControl(3000, 3000, 0, 0, 0);
        search.run();
        assertTrue(lost.isLegalMove(ChessSearch.rootMove));
    }
}
