package game2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.view.GameActivity;
import java.nio.ByteBuffer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The board game of mode 0, driven through BoardRenderer's own methods in GameMenu's order. */
@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest {
    // writeState starts with the cursor (length, row, column); the queue of next pieces (length,
    // then the next piece) follows the 93 bytes of counters and flags after it.
    private static final int CURSOR_ROW = 4;
    private static final int CURSOR_COLUMN = 8;
    private static final int NEXT_PIECE = 97;

    @Before
    public void start() {
        Robolectric.buildActivity(GameActivity.class).setup();
        GameMenu.setMode(0);
        for (int page = 0; page < IconCache.pageCount(2); page++) {
            IconCache.preloadPage(2, page);
        }
    }

    /** A new game: the reset, the 31 loading steps, then state 5 activating the centre's ring. */
    private static BoardRenderer newBoard() {
        BoardRenderer board = new BoardRenderer(null, null, null);
        board.resetBoard();
        for (int step = 0; step <= 30; step++) {
            board.loadGroupsFor(0, step);
        }
        board.rollLayout();
        return board;
    }

    private static byte[] save(BoardRenderer board) {
        return board.writeState(DataStream.createWriter()).output.toByteArray();
    }

    /** Loads the board's own save with the cursor on (row, column) and the given next piece. */
    private static void load(BoardRenderer board, int row, int column, int piece) {
        ByteBuffer saved = ByteBuffer.wrap(save(board));
        saved.putInt(CURSOR_ROW, row).putInt(CURSOR_COLUMN, column).putInt(NEXT_PIECE, piece);
        board.readState(DataStream.createReader(saved.array(), 0, saved.capacity()));
    }

    @Test
    public void aPieceIsAcceptedNextToAConnectedLotOnlyWithASideFacingIt() {
        BoardRenderer board = newBoard();
        // Left of the centre, which is open on all four sides: piece 1 opens east, piece 0 west.
        load(board, 4, 3, 1);
        assertEquals(5, board.getCellState());
        board.updateMoveFlag();
        assertTrue(board.isMoveAllowed());
        load(board, 4, 3, 0);
        board.updateMoveFlag();
        assertFalse(board.isMoveAllowed());
        // A blank cell away from the ring takes nothing.
        load(board, 1, 1, 15);
        board.updateMoveFlag();
        assertFalse(board.isMoveAllowed());
    }

    @Test
    public void lotsJoinedToTheCentreBecomeActiveAndOthersDoNot() {
        // Piece 4 runs east to west. Joined to the centre it passes the connection on to (4, 2).
        BoardRenderer board = newBoard();
        load(board, 4, 3, 4);
        board.startTurn();
        assertEquals(0, board.getCellState());
        load(board, 4, 2, 1);
        assertEquals(5, board.getCellState());
        board.updateMoveFlag();
        assertTrue(board.isMoveAllowed());

        // East of the centre, piece 1 opens east only: it stays unconnected, so (4, 6) refuses
        // piece 0 although their sides meet.
        load(board, 4, 5, 1);
        board.startTurn();
        load(board, 4, 6, 0);
        assertEquals(5, board.getCellState());
        board.updateMoveFlag();
        assertFalse(board.isMoveAllowed());
    }

    @Test
    public void theTotalsCountUpToTheConnectedPiecesAndASaveReadsBackTheSameBoard() {
        BoardRenderer board = newBoard();
        load(board, 4, 3, 1);
        board.startTurn();
        // Mode 3 fills the four empty corners at rank 3: level 3 (100 each) and four timers.
        board.applyMode(3);
        board.computeTotals();
        assertEquals(300, board.getLevelDelta());
        assertEquals(4 * LayoutTables.SPACINGS[0] * 6, board.getPointsDelta());
        board.settle();
        assertEquals(0, board.getLevelDelta());
        assertEquals(0, board.getPointsDelta());
        // The counted-up totals now match the board, so nothing is left to add.
        board.computeTotals();
        assertEquals(0, board.getLevelDelta());
        assertEquals(0, board.getPointsDelta());

        byte[] saved = save(board);
        BoardRenderer loaded = new BoardRenderer(null, null, null);
        loaded.readState(DataStream.createReader(saved, 0, saved.length));
        assertArrayEquals(saved, save(loaded));
        assertEquals(0, loaded.getCellState());
    }
}
