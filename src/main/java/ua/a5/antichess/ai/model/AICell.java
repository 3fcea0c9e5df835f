package ua.a5.antichess.ai.model;

/**
 * One square of the AI's 8x8 field: row 0 is the top rank, and piece is null when the square is
 * empty.
 */
public class AICell {
	public int row;
	public int col;
	public AIPiece piece;

	public AICell(int row, int col, AIPiece piece) {
		this.row = row;
		this.col = col;
		this.piece = piece;
	}

	@Override
	public String toString() {
		// Row 0 is rank 8: row 0, col 0 prints "a8", and row 7, col 4 prints "e1".
		return "" + (char) ('a' + col) + (8 - row);
	}
}
