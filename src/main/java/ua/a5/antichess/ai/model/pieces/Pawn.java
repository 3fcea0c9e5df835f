package ua.a5.antichess.ai.model.pieces;

import java.util.LinkedHashSet;

import ua.a5.antichess.ai.model.AICell;
import ua.a5.antichess.ai.model.AIPiece;

public class Pawn extends AIPiece {

	public Pawn(int weight, String name) {
		super(weight, name);
	}

	/**
	 * One row forward onto an empty square (a positive pawn moves down the rows), two from its
	 * start row through an empty square, and diagonally forward onto a piece of the other sign.
	 */
	@Override
	public LinkedHashSet<AICell> getAvailableCells(AICell[][] field, AICell cell) {
		LinkedHashSet<AICell> cells = new LinkedHashSet<AICell>();
		// Positive pawns move down the rows (+1), negative ones up (-1).
		int step = getWeight() > 0 ? 1 : -1;
		int row = cell.row + step;
		// A pawn already on the last row has no move; this also keeps the indexes inside the
		// field.
		if (row < 0 || row > 7) return cells;
		if (field[row][cell.col].piece == null) {
			cells.add(field[row][cell.col]);
			int startRow = step > 0 ? 1 : 6;
			// The start row is one step from the edge, so row + step stays inside: from row 1 with
			// step 1, it reaches row 3.
			if (cell.row == startRow && field[row + step][cell.col].piece == null) {
				cells.add(field[row + step][cell.col]);
			}
		}
		// col takes only cell.col - 1 and cell.col + 1. An empty diagonal square is not a move.
		for (int col = cell.col - 1; col <= cell.col + 1; col += 2) {
			if (col >= 0 && col < 8 && field[row][col].piece != null
					&& field[row][col].piece.getWeight() * getWeight() < 0) {
				cells.add(field[row][col]);
			}
		}
		return cells;
	}
}
