/*
 * Drives AI directly on its own cell grid, with the test class as its GameListener: aiMoved
 * records each reply in replies, and aislePerformed records the cell of a pawn taken en passant.
 * Each test builds an AI with newAI, optionally after storing a difficulty, and edits the grid
 * through cell and put. It then calls getNextMove and checks the recorded replies and the grid.
 * The assertions read replies right after getNextMove returns, so they expect the listener to have
 * been called by then.
 */
package ua.a5.antichess.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import ua.a5.antichess.AppTest;
import ua.a5.antichess.ai.model.AICell;
import ua.a5.antichess.ai.model.AIMove;
import ua.a5.antichess.ai.model.AIPiece;
import ua.a5.antichess.ai.model.pieces.King;
import ua.a5.antichess.ai.model.pieces.Pawn;
import ua.a5.antichess.ai.model.pieces.Rook;
import ua.a5.antichess.game.listener.GameListener;
import ua.a5.antichess.game.model.Cell;

public class AITest extends AppTest implements GameListener {
    private final List<AIMove> replies = new ArrayList<AIMove>();
    private AICell aisle;
    private AI ai;

    /**
     * Also stores the AI in the field ai, which cell, put and emptyBoardWithKings read, so each
     * test calls it first.
     */
    private AI newAI() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        return ai = new AI(this, activity, true);
    }

    private AICell cell(String square) {
        // Maps a square name to grid indices, with rank 8 as row 0 and file a as column 0; for
        // example, "e2" gives row 8 - 2 = 6 and column 4.
        return ai.getField()[8 - (square.charAt(1) - '0')][square.charAt(0) - 'a'];
    }

    /**
     * In these tests positive weights are the phone's pieces and negative ones the human's, so a8
     * holds the phone's king and h1 the human's.
     */
    private void emptyBoardWithKings() {
        for (AICell[] row : ai.getField()) for (AICell c : row) c.piece = null;
        cell("a8").piece = new King(1000, "");
        cell("h1").piece = new King(-1000, "");
    }

    private void put(String square, AIPiece piece) {
        cell(square).piece = piece;
    }

    @Test
    public void thePhoneAnswersWithALegalMoveAtEachDifficulty() {
        // The AI is rebuilt after each difficulty is stored, and getDifficulty must report that
        // stored value.
        for (int difficulty = 1; difficulty <= 5; difficulty++) {
            preferences.setIntPreferences(AI.OPTIONS_DIFFICULTY, difficulty);
            newAI();
            assertEquals(difficulty, ai.getDifficulty());
            AICell from = cell("e2");
            AIMove human = new AIMove(from, cell("e4"));
            long start = System.currentTimeMillis();
            ai.getNextMove(human);
            // Each reply must arrive within 10 seconds.
            assertTrue(System.currentTimeMillis() - start < 10000);
            AIMove reply = replies.get(replies.size() - 1);
            assertNotNull(reply);
            // After the reply, the target square holds a phone piece and the source square is
            // empty, and the human's e2-e4 pawn is still on e4.
            assertTrue(reply.to.piece.getWeight() > 0);
            assertNull(reply.from.piece);
            assertTrue(cell("e4").piece instanceof Pawn);
        }
    }

    @Test
    public void anUnstoredDifficultyIsTheDefault() {
        assertEquals(AI.DEFAULT_DIFFICULTY, newAI().getDifficulty());
    }

    @Test
    public void thePhonePromotesAPawnOnTheLastRow() {
        newAI();
        emptyBoardWithKings();
        put("b2", new Pawn(80, ""));
        put("a1", new Rook(-350, ""));
        put("h3", new Pawn(-80, ""));
        // A null human move makes the phone move from the position as laid out. Its b2 pawn can
        // take the rook on a1, on the last row, so the reply carries a turnInto piece that must
        // now stand on a1.
        ai.getNextMove(null);
        AIMove reply = replies.get(0);
        assertNotNull(reply.turnInto);
        assertEquals(reply.turnInto, cell("a1").piece);
        assertTrue(cell("a1").piece.getWeight() > 0);
    }

    @Test
    public void thePhoneTakesEnPassantAndReportsTheTakenPawn() {
        newAI();
        emptyBoardWithKings();
        put("e4", new Pawn(80, ""));
        put("f2", new Pawn(-80, ""));
        // The human's f2-f4 passes the phone's pawn on e4. The reply goes to f3, the listener
        // reports f4 as the taken pawn's cell, and f4 is emptied.
        ai.getNextMove(new AIMove(cell("f2"), cell("f4")));
        assertEquals(cell("f3"), replies.get(0).to);
        assertEquals(cell("f4"), aisle);
        assertNull(cell("f4").piece);
    }

    @Test
    public void thePhoneAnswersNullWhenItHasNoMove() {
        newAI();
        // The phone's only piece is a pawn on a7, blocked by the human's pawn on a6, so the
        // listener gets exactly one call, with null.
        for (AICell[] row : ai.getField()) for (AICell c : row) c.piece = null;
        put("a7", new Pawn(80, ""));
        put("a6", new Pawn(-80, ""));
        put("h1", new King(-1000, ""));
        ai.getNextMove(null);
        assertEquals(1, replies.size());
        assertNull(replies.get(0));
    }

    @Test
    public void aStoppedSearchReportsNothing() {
        // Stopping before the search means no reply at all reaches the listener.
        newAI().stopThread();
        ai.getNextMove(new AIMove(cell("e2"), cell("e4")));
        assertTrue(replies.isEmpty());
    }

    @Test
    public void itIsADrawWhenTheHumanHasNoMove() {
        newAI();
        // The human's a4 pawn, blocked by the phone's a5 pawn, is its only piece, so draw is true;
        // removing a5 frees the pawn and draw turns false.
        for (AICell[] row : ai.getField()) for (AICell c : row) c.piece = null;
        put("a5", new Pawn(80, ""));
        put("a4", new Pawn(-80, ""));
        assertTrue(ai.draw());
        put("a5", null);
        assertFalse(ai.draw());
    }

    @Override
    public void aiMoved(AIMove move) {
        replies.add(move);
    }

    @Override
    public void aislePerformed(AICell cell) {
        aisle = cell;
    }

    @Override
    public void ai_humanMoved(Cell cell) {
    }

    @Override
    public void aiPawnReachedEndLine(AIMove move) {
    }
}
