/*
 * A knight for the AI's field, which jumps to the eight L-shaped squares around it.
 */
package ua.a5.antichess.ai.model.pieces;

import java.util.LinkedHashSet;

import ua.a5.antichess.ai.model.AICell;
import ua.a5.antichess.ai.model.AIPiece;

public class Knight extends AIPiece {
	private static final int[][] DIRECTIONS = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};

	public Knight(int weight, String name) {
		super(weight, name);
	}

	@Override
	public LinkedHashSet<AICell> getAvailableCells(AICell[][] field, AICell cell) {
		// Slide false takes one step of each offset, so squares jumped over are never checked;
		// from a corner only two offsets stay on the board.
		return lines(field, cell, DIRECTIONS, false);
	}
}
