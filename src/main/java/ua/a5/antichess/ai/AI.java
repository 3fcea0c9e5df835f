package ua.a5.antichess.ai;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import ua.a5.antichess.ai.model.AICell;
import ua.a5.antichess.ai.model.AIMove;
import ua.a5.antichess.ai.model.AIPiece;
import ua.a5.antichess.ai.model.pieces.Bishop;
import ua.a5.antichess.ai.model.pieces.Knight;
import ua.a5.antichess.ai.model.pieces.Pawn;
import ua.a5.antichess.ai.model.pieces.Queen;
import ua.a5.antichess.ai.model.pieces.Rook;
import ua.a5.antichess.game.listener.GameListener;
import ua.a5.antichess.utils.UserPreferences;

/**
 * The phone's player: it keeps the game on AntiChessRules and answers each human move with the
 * move that minimises the rules' evaluation (the phone's pieces have positive weights).
 */
public class AI {
	public static final String TAG = "Antichess: AI";
	public static final String OPTIONS_DIFFICULTY = "OPTIONS_DIFFICULTY";
	public static final int DEFAULT_DIFFICULTY = 1;

	private GameListener listener;
	private AntiChessRules rules;
	private int difficulty;
	/**
	 * Volatile so that a stopThread call from another thread is seen by a search loop that is
	 * already running.
	 */
	private volatile boolean stopped = false;

	public AI(GameListener listener, Activity activity, boolean isHumanWhite) {
		this.listener = listener;
		difficulty = getStoredDifficulty(activity);
		rules = new AntiChessRules(isHumanWhite, difficulty);
		rules.initField();
	}

	/** The difficulty the options screen stored, 1..5; the default when none is stored. */
	public static int getStoredDifficulty(Context context) {
		int stored = new UserPreferences(context).getIntPreference(OPTIONS_DIFFICULTY);
		// Any out-of-range value, including -1 for a key never stored, becomes DEFAULT_DIFFICULTY.
		// This lets the options screen index its five buttons with difficulty - 1.
		return stored < 1 || stored > 5 ? DEFAULT_DIFFICULTY : stored;
	}

	public AICell[][] getField() {
		return rules.getField();
	}

	public LinkedHashSet<AICell> getAvailableCells(AICell cell) {
		return rules.getAvailableCells(cell);
	}

	public void undoMove(AIMove mv) {
		rules.undoMove(mv);
	}

	public boolean isAisleMove(AIMove mv) {
		return rules.isAisleMove(mv);
	}

	public boolean whitesWin() {
		return rules.whitesWin();
	}

	public boolean blacksWin() {
		return rules.blacksWin();
	}

	/**
	 * The human (the negative side), now to move, has no legal move; the controller asks only
	 * once neither side has won.
	 */
	public boolean draw() {
		return movesFor(-1).isEmpty();
	}

	public int getDifficulty() {
		return difficulty;
	}

	/**
	 * Ends a search in progress; this AI then makes and reports no more moves.
	 */
	public void stopThread() {
		stopped = true;
	}

	/**
	 * Applies the human's move (null when the phone opens), then finds, makes and reports the
	 * phone's reply, or null when it has none, before it returns.
	 */
	public void getNextMove(AIMove humanMove) {
		if (stopped) return;
		// Applied first, so that the reply is searched from the position after the human's move.
		rules.doMove(humanMove);
		AIMove best = null;
		// bestScore starts at MAX_VALUE and is passed as beta. Each later root move is then
		// searched only far enough to show whether it beats the best so far.
		int bestScore = Integer.MAX_VALUE;
		for (AIMove mv : movesFor(1)) {
			rules.doMove(mv);
			// Depth minus one because this move is the phone's first half-move; the human (color
			// -1) answers next.
			int score = search(getDepth() - 1, -1, Integer.MIN_VALUE, bestScore);
			rules.undoMove(mv);
			// After a stop the score is incomplete. The move is already undone, so the field is
			// left as it was after the human's move, and nothing is reported.
			if (stopped) return;
			if (best == null || score < bestScore) {
				best = mv;
				bestScore = score;
			}
		}
		if (best != null) {
			rules.doMove(best);
			// Read right after doMove(best), so it names the pawn that this move took in passing.
			if (rules.getTakenAislePawn() != null) listener.aislePerformed(rules.getTakenAislePawn());
		}
		listener.aiMoved(best);
	}

	/** Search depth in half-moves, the phone's own included: 1 at levels 1-2, 2 at 3-4, 3 at 5. */
	private int getDepth() {
		return 1 + (difficulty - 1) / 2;
	}

	/**
	 * Alpha-beta minimax: the phone (color 1) minimises the evaluation, the human maximises it.
	 */
	private int search(int depth, int color, int alpha, int beta) {
		// At a leaf, or once stopped, the static evaluation ends the line.
		if (depth <= 0 || stopped) return rules.evaluationFunction();
		List<AIMove> moves = movesFor(color);
		// A side with no legal move is scored by the evaluation of the position as it stands, like
		// a leaf.
		if (moves.isEmpty()) return rules.evaluationFunction();
		int best = color < 0 ? Integer.MIN_VALUE : Integer.MAX_VALUE;
		for (AIMove mv : moves) {
			rules.doMove(mv);
			int score = search(depth - 1, -color, alpha, beta);
			rules.undoMove(mv);
			if (color < 0) {
				best = Math.max(best, score);
				alpha = Math.max(alpha, best);
			} else {
				best = Math.min(best, score);
				beta = Math.min(beta, best);
			}
			// Cut-off: the other side already has a better choice elsewhere, so the rest of this
			// node's moves cannot change the result.
			if (alpha >= beta) break;
		}
		return best;
	}

	/**
	 * Every legal move of the side whose weights have the sign of color; a pawn reaching the last
	 * row gives one move for each piece it may become.
	 */
	private List<AIMove> movesFor(int color) {
		List<AIMove> moves = new ArrayList<AIMove>();
		for (AICell[] row : rules.getField()) {
			for (AICell c : row) {
				// weight * color > 0 keeps only the side asked for; empty cells and the other
				// side's pieces are skipped.
				if (c.piece == null || c.piece.getWeight() * color <= 0) continue;
				for (AICell to : rules.getAvailableCells(c)) {
					// Rows 0 and 7 are the last rows for the two signs; a pawn reaching either one
					// promotes.
					if (c.piece instanceof Pawn && (to.row == 0 || to.row == 7)) {
						// The new piece takes the mover's sign from color; with color -1 the queen
						// weighs -400.
						for (AIPiece p : new AIPiece[] {new Queen(400 * color, ""), new Rook(350 * color, ""),
								new Bishop(270 * color, ""), new Knight(320 * color, "")}) {
							moves.add(new AIMove(c, to, p));
						}
					} else {
						moves.add(new AIMove(c, to));
					}
				}
			}
		}
		return moves;
	}
}
