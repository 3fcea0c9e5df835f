package ua.a5.antichess.ai.model;

import java.util.LinkedHashSet;

/**
 * A game's rules over an 8x8 field indexed [row][col]: the legal moves, making and taking back a
 * move, the ends of the game and the score the search reads.
 */
public abstract class Rules {
	/**
	 * Indexed [row][col], 8x8, and filled by initField. The pieces and the AI read this same
	 * array, so a move changes it in place.
	 */
	protected AICell[][] field;

	public AICell[][] getField() {
		return field;
	}

	public abstract void initField();

	public abstract LinkedHashSet<AICell> getAvailableCells(AICell cell);

	public abstract void doMove(AIMove mv);

	/**
	 * Must restore exactly what doMove changed, because the search makes and takes back moves on
	 * the one field.
	 */
	public abstract void undoMove(AIMove mv);

	public abstract boolean whitesWin();

	public abstract boolean blacksWin();

	public abstract int evaluationFunction();
}
