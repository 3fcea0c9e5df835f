/*
 * A queen for the AI's field, which slides along ranks, files and diagonals.
 */
package ua.a5.antichess.ai.model.pieces;

import java.util.LinkedHashSet;

import ua.a5.antichess.ai.model.AICell;
import ua.a5.antichess.ai.model.AIPiece;

public class Queen extends AIPiece {
	private static final int[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

	public Queen(int weight, String name) {
		super(weight, name);
	}

	@Override
	public LinkedHashSet<AICell> getAvailableCells(AICell[][] field, AICell cell) {
		// Eight sliding directions, the rook's four straight ones and the bishop's four diagonals,
		// each stopped by the first piece.
		return lines(field, cell, DIRECTIONS, true);
	}
}
