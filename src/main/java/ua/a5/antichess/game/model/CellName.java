package ua.a5.antichess.game.model;

/**
 * The 64 squares of the board by file and rank; the view of each square has the same id name.
 */
public enum CellName {
	/**
	 * Declared file by file, so ordinal = file * 8 + rank - 1; c3 is 2 * 8 + 2 = 18.
	 */
	a1, a2, a3, a4, a5, a6, a7, a8,
	b1, b2, b3, b4, b5, b6, b7, b8,
	c1, c2, c3, c4, c5, c6, c7, c8,
	d1, d2, d3, d4, d5, d6, d7, d8,
	e1, e2, e3, e4, e5, e6, e7, e8,
	f1, f2, f3, f4, f5, f6, f7, f8,
	g1, g2, g3, g4, g5, g6, g7, g8,
	h1, h2, h3, h4, h5, h6, h7, h8
}
