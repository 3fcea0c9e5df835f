package ua.a5.antichess.ai.model;

import java.util.LinkedHashSet;

/**
 * A piece of the AI's field. The sign of its weight is its colour: positive pieces stand on rows
 * 0-1 at the start and move down the rows, negative ones up.
 */
public abstract class AIPiece {
	/**
	 * The sign is the colour. A weight of zero would match neither side in the capture test or in
	 * the AI's side test.
	 */
	private int weight;
	private String name;

	public AIPiece(int weight, String name) {
		this.weight = weight;
		this.name = name;
	}

	public int getWeight() {
		return weight;
	}

	/**
	 * The cells the piece on cell moves or captures to by its own pattern: its own pieces block,
	 * a piece of the other sign may be taken. Check is the rules' work.
	 */
	public abstract LinkedHashSet<AICell> getAvailableCells(AICell[][] field, AICell cell);

	/**
	 * Adds the cells along each direction until the edge or a piece; a piece of the other sign is
	 * added and ends the line. With slide false only the first step of each direction counts.
	 */
	protected LinkedHashSet<AICell> lines(AICell[][] field, AICell cell, int[][] directions, boolean slide) {
		LinkedHashSet<AICell> cells = new LinkedHashSet<AICell>();
		for (int[] d : directions) {
			int row = cell.row + d[0];
			int col = cell.col + d[1];
			// Bounds are checked before indexing, because the field is 8x8.
			while (row >= 0 && row < 8 && col >= 0 && col < 8) {
				AIPiece other = field[row][col].piece;
				// A negative product means opposite signs, which is a capture; own pieces
				// (positive product) are never added.
				if (other == null || other.getWeight() * weight < 0) cells.add(field[row][col]);
				// Any piece ends the line, own or not. Non-sliding callers (king, knight) get one
				// step per direction.
				if (other != null || !slide) break;
				row += d[0];
				col += d[1];
			}
		}
		return cells;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + weight + ")";
	}
}
