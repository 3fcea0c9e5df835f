/*
 * A bishop for the AI's field, which slides along the four diagonals.
 */
package ua.a5.antichess.ai.model.pieces;

import java.util.LinkedHashSet;

import ua.a5.antichess.ai.model.AICell;
import ua.a5.antichess.ai.model.AIPiece;

public class Bishop extends AIPiece {
	private static final int[][] DIRECTIONS = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

	public Bishop(int weight, String name) {
		super(weight, name);
	}

	@Override
	public LinkedHashSet<AICell> getAvailableCells(AICell[][] field, AICell cell) {
		// Slide true keeps each diagonal going over empty squares until it meets a piece.
		return lines(field, cell, DIRECTIONS, true);
	}
}
