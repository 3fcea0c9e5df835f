/*
 * Exercises AntiChessRules directly, without Android. Each test lays out a position, either
 * through an initField variant or through empty plus put. It then checks getAvailableCells, doMove
 * and undoMove, the win checks, or evaluationFunction. targets joins the available cells with
 * spaces in the order the returned LinkedHashSet yields them, so several assertions also fix the
 * order in which moves are generated. Positive weights are the phone's pieces and negative weights
 * the human's. fieldhash snapshots are compared before a move and after its undo to show that the
 * board is fully restored.
 */
package ua.a5.antichess.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.LinkedHashSet;

import ua.a5.antichess.ai.model.AICell;
import ua.a5.antichess.ai.model.AIMove;
import ua.a5.antichess.ai.model.AIPiece;
import ua.a5.antichess.ai.model.pieces.King;
import ua.a5.antichess.ai.model.pieces.Knight;
import ua.a5.antichess.ai.model.pieces.Pawn;
import ua.a5.antichess.ai.model.pieces.Queen;
import ua.a5.antichess.ai.model.pieces.Rook;

public class AntiChessRulesTest {
    /**
     * First argument true, level 1; two tests replace this field, one with false as the first
     * argument and one with level 5.
     */
    private AntiChessRules rules = new AntiChessRules(true, 1);

    private AICell cell(String square) {
        // Same mapping as in AITest: "a8" is row 0, column 0, and "e2" is row 6, column 4.
        return rules.getField()[8 - (square.charAt(1) - '0')][square.charAt(0) - 'a'];
    }

    private String targets(String square) {
        StringBuilder s = new StringBuilder();
        for (AICell c : rules.getAvailableCells(cell(square))) s.append(c).append(' ');
        return s.toString().trim();
    }

    private void empty() {
        // Pieces are cleared after initFieldTest, so each test holds only the pieces it places.
        rules.initFieldTest();
        for (AICell[] row : rules.getField()) for (AICell c : row) c.piece = null;
    }

    private void put(String square, AIPiece piece) {
        cell(square).piece = piece;
    }

    @Test
    public void openingMovesFollowThePiecesPatterns() {
        rules.initField();
        // In the opening only pawns and knights move, and an empty square such as e4 yields
        // nothing. The order matters: e3 comes before e4, and e6 before e5.
        assertEquals("e3 e4", targets("e2"));
        assertEquals("a3 c3", targets("b1"));
        assertEquals("", targets("a1"));
        assertEquals("", targets("e4"));
        assertEquals("e6 e5", targets("e7"));
    }

    @Test
    public void aCaptureIsCompulsoryForTheWholeSide() {
        // The human's d4 pawn can take e5, so its knight and king lose every move. In the same
        // way, the phone's e5 pawn may only take d4.
        empty();
        put("a1", new King(-1000, ""));
        put("h8", new King(1000, ""));
        put("d4", new Pawn(-80, ""));
        put("e5", new Pawn(80, ""));
        put("b2", new Knight(-320, ""));
        assertEquals("e5", targets("d4"));
        assertEquals("", targets("b2"));
        assertEquals("", targets("a1"));
        assertEquals("d4", targets("e5"));
    }

    @Test
    public void aMoveThatLeavesTheKingInCheckIsNotLegal() {
        // The rook on e8 pins the knight on e2 to the king on e1, so the knight has no moves while
        // the king can still step to d1. With the knight shielding it, side -1 is not in check.
        empty();
        put("e1", new King(-1000, ""));
        put("e2", new Knight(-320, ""));
        put("e8", new Rook(350, ""));
        put("a8", new King(1000, ""));
        assertEquals("", targets("e2"));
        assertTrue(targets("e1").contains("d1"));
        assertFalse(rules.checkFor(-1));
    }

    @Test
    public void enPassantTakesThePawnThatStepped() {
        empty();
        put("a8", new King(1000, ""));
        put("h1", new King(-1000, ""));
        put("e7", new Pawn(80, ""));
        put("f5", new Pawn(-80, ""));
        String before = rules.fieldhash();
        AIMove step = new AIMove(cell("e7"), cell("e5"));
        // The phone's pawn steps e7-e5 beside the human's f5 pawn, so the capture onto e6 becomes
        // f5's only target. That capture empties e5 and reports it as the taken pawn's cell.
        rules.doMove(step);
        assertEquals("e6", targets("f5"));
        AIMove take = new AIMove(cell("f5"), cell("e6"));
        assertTrue(rules.isAisleMove(take));
        rules.doMove(take);
        assertNull(cell("e5").piece);
        assertEquals(cell("e5"), rules.getTakenAislePawn());
        rules.undoMove(take);
        rules.undoMove(step);
        assertEquals(before, rules.fieldhash());
    }

    @Test
    public void castlingMovesTheRookAndNeedsUnmovedPieces() {
        rules.initFieldForCastling();
        // b1 and f1 are the king's castling squares. After d1-b1 the a1 rook stands on c1, and
        // undo puts it back on a1.
        assertEquals("d2 e1 c1 e2 c2 b1 f1", targets("d1"));
        AIMove castle = new AIMove(cell("d1"), cell("b1"));
        rules.doMove(castle);
        assertTrue(cell("c1").piece instanceof Rook);
        assertNull(cell("a1").piece);
        rules.undoMove(castle);
        assertTrue(cell("a1").piece instanceof Rook);
        AIMove rook = new AIMove(cell("h1"), cell("g1"));
        // Once the h1 rook has moved, castling towards f1 is gone but castling towards b1 stays.
        rules.doMove(rook);
        assertFalse(targets("d1").contains("f1"));
        assertTrue(targets("d1").contains("b1"));
    }

    @Test
    public void castlingThroughAnAttackedSquareIsNotLegal() {
        rules.initFieldForCastling();
        // A phone rook on c8 attacks c1, the square the king crosses from d1 to b1, so only f1
        // castling remains.
        put("c8", new Rook(350, ""));
        LinkedHashSet<AICell> moves = rules.getAvailableCells(cell("d1"));
        assertFalse(moves.contains(cell("b1")));
        assertTrue(moves.contains(cell("f1")));
    }

    @Test
    public void promotionReplacesThePawnAndUndoRestoresIt() {
        rules.initFieldForPawnReplaceTesting();
        put("c7", new Pawn(-80, ""));
        String before = rules.fieldhash();
        // The promotion piece is given as the third AIMove argument, and undo must bring back the
        // pawn and the exact fieldhash.
        AIMove move = new AIMove(cell("c7"), cell("c8"), new Queen(-400, ""));
        rules.doMove(move);
        assertTrue(cell("c8").piece instanceof Queen);
        rules.undoMove(move);
        assertTrue(cell("c7").piece instanceof Pawn);
        assertEquals(before, rules.fieldhash());
    }

    @Test
    public void theGameEndsWhenASideHasOnlyItsKing() {
        empty();
        put("a8", new King(1000, ""));
        put("h1", new King(-1000, ""));
        // With only the phone's pawn beside the kings, whitesWin is true and the score is inf.
        // Giving the pawn to the human flips both, to blacksWin and -inf.
        put("d4", new Pawn(80, ""));
        assertTrue(rules.whitesWin());
        assertFalse(rules.blacksWin());
        assertEquals(AntiChessRules.inf, rules.evaluationFunction());
        put("d4", new Pawn(-80, ""));
        assertTrue(rules.blacksWin());
        assertEquals(-AntiChessRules.inf, rules.evaluationFunction());
    }

    @Test
    public void asBlackTheHumanStalematedOnItsOwnMoveWins() {
        // First argument false, unlike the other tests.
        rules = new AntiChessRules(false, 1);
        empty();
        // The human's pawn on a3 is blocked by the phone's on a4; the phone opens with Kh8-g8.
        put("a3", new Pawn(-80, ""));
        put("a4", new Pawn(80, ""));
        put("h8", new King(1000, ""));
        rules.doMove(new AIMove(cell("h8"), cell("g8")));
        assertTrue(rules.whitesWin());
    }

    @Test
    public void atLevelFiveAPawnNearItsLastRowScoresForItsSide() {
        // At level 5 the score depends on pawn rows. Moving the human's pawn from a2 to a7 lowers
        // the score, and moving the phone's pawn from b7 to b2 raises it, each compared with the
        // pawn on its home row.
        rules = new AntiChessRules(true, 5);
        empty();
        put("h8", new King(1000, ""));
        put("h1", new King(-1000, ""));
        put("d5", new Knight(320, ""));
        put("e4", new Knight(-320, ""));
        put("a2", new Pawn(-80, ""));
        int humansPawnAtHome = rules.evaluationFunction();
        put("a2", null);
        put("a7", new Pawn(-80, ""));
        assertTrue(rules.evaluationFunction() < humansPawnAtHome);
        put("a7", null);
        put("b7", new Pawn(80, ""));
        int phonesPawnAtHome = rules.evaluationFunction();
        put("b7", null);
        put("b2", new Pawn(80, ""));
        assertTrue(rules.evaluationFunction() > phonesPawnAtHome);
    }
}
