package ua.a5.antichess.ai.model;

import java.util.Stack;

/**
 * A move from one cell to another. The rules fill eats with what the move took (null for a quiet
 * move) and turnFrom with the pawn a promotion replaced, so the move can be undone.
 */
public class AIMove {
	public AICell from;
	public AICell to;
	public Stack<AIPiece> eats = new Stack<AIPiece>();
	public AIPiece turnInto;
	/**
	 * Stays null unless the move promoted a pawn.
	 */
	public AIPiece turnFrom;
	public boolean moved;

	public AIMove(AICell from, AICell to) {
		this.from = from;
		this.to = to;
	}

	public AIMove(AICell from, AICell to, AIPiece turnInto) {
		this(from, to);
		this.turnInto = turnInto;
	}

	@Override
	public String toString() {
		// Prints, for example, AIMove{e7-e8=Queen(400)} for a promotion and AIMove{e2-e4}
		// otherwise.
		return "AIMove{" + from + "-" + to + (turnInto == null ? "" : "=" + turnInto) + "}";
	}
}
