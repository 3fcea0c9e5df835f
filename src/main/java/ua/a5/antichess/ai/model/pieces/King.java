package ua.a5.antichess.ai.model.pieces;

import java.util.LinkedHashSet;

import ua.a5.antichess.ai.model.AICell;
import ua.a5.antichess.ai.model.AIPiece;

public class King extends AIPiece {
	private static final int[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

	/** Moves made by this king: 0 while it may still castle. The rules keep the count. */
	public int moved = 0;

	public King(int weight, String name) {
		super(weight, name);
	}

	/**
	 * One square each way, and two columns toward an unmoved rook of its own on its row when the
	 * king is unmoved and the squares between them are empty.
	 */
	@Override
	public LinkedHashSet<AICell> getAvailableCells(AICell[][] field, AICell cell) {
		LinkedHashSet<AICell> cells = lines(field, cell, DIRECTIONS, false);
		if (moved == 0) {
			// rookCol takes only 0 and 7, the two corner columns of the king's row.
			for (int rookCol = 0; rookCol < 8; rookCol += 7) {
				AIPiece rook = field[cell.row][rookCol].piece;
				// Anything that is not an unmoved rook of the king's own sign is skipped.
				if (!(rook instanceof Rook) || ((Rook) rook).moved != 0 || rook.getWeight() * getWeight() < 0) continue;
				int step = rookCol < cell.col ? -1 : 1;
				// The king and rook must be more than two columns apart, and every square between
				// them empty. With the king on col 4, the gaps are 4 and 3.
				boolean empty = Math.abs(rookCol - cell.col) > 2;
				for (int col = cell.col + step; col != rookCol; col += step) {
					if (field[cell.row][col].piece != null) empty = false;
				}
				// The target is two columns toward the rook: a king on col 4 gets col 2 or col 6.
				if (empty) cells.add(field[cell.row][cell.col + 2 * step]);
			}
		}
		return cells;
	}
}
