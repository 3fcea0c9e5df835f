package ua.a5.antichess.game.model;

/**
 * One half-move from a start cell to an end cell. Neither constructor sets pieceType, and the
 * String constructor throws for names CellName.valueOf does not know.
 */
public class SemiMove {
	
	public CellName startCell;
	public CellName endCell;
	public PieceType pieceType;
	
	public SemiMove(CellName startCell, CellName endCell) {
		this.startCell = startCell;
		this.endCell = endCell;
	}

	public SemiMove(String startCellName, String endCellName) {
		this.startCell = CellName.valueOf(startCellName);
		this.endCell = CellName.valueOf(endCellName);
	}

}
