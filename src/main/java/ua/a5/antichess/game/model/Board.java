package ua.a5.antichess.game.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * This class used to manipulate the cells activitys.
 * 
 * 
 */
public class Board {
	
	/**
	 * Single shared board model mapping each CellName to its Cell, with turn and move-count state.
	 */
	private final static String TAG = "Andtichess: Board";
	private static Board instance = null;
	private HashMap<CellName, Cell> board;
	private int countMoves;
	private Stack<SemiMove> gameSemiMoves;
	// key - number of move(count move), value - id for selection background
	private HashMap<Integer, Integer> lastMovesSelectionStartCell;
	private HashMap<Integer, Integer> lastMovesSelectionEndCell;
	
	private boolean whiteMove;
	private Cell startCell;
	private Cell endCell;

	// Constructor
	private Board() {
		// White always moves first in a new board.
		whiteMove = true;
		countMoves = 0;
		gameSemiMoves = new Stack<SemiMove>();
		lastMovesSelectionStartCell = new HashMap<Integer, Integer>();
		lastMovesSelectionEndCell = new HashMap<Integer, Integer>();
		board = new HashMap<CellName, Cell>();
	}

    public static Board getInstance() {
        // Return the instance
    	if (instance == null) {
    		instance =  new Board();
    	}

        return instance;
    }
	/**
	 * 
	 * This method used to add cell in the internal board model.
	 * 
	 * @param cell Cell to add to model.
	 */
	public void addCellToBoard(Cell cell) {
		// A second cell with the same name replaces the first.
		instance.board.put(cell.getCellName(), cell);
	}
	
	/**
	 * 
	 * This method used to get the cell by specified cell name.
	 * 
	 * @param key
	 * @return cell The Cell that is specified by its name.
	 */
	public Cell getCell(CellName key) {
		return instance.board.get(key);
	}
		
	public void changeTurn() {
		setWhiteMove(!isWhiteMove());
	}

	public void addLastStartCellSelectionId(int lastMoveSelectionId) {
		instance.lastMovesSelectionStartCell.put(countMoves, lastMoveSelectionId);
	}

	public int getLastStartCellSelectionId() {
		// Unboxing throws NullPointerException if no id was stored for the current move count.
		return instance.lastMovesSelectionStartCell.get(countMoves);
	}

	
	public void addLastEndCellSelectionId(int lastMoveSelectionId) {
		instance.lastMovesSelectionEndCell.put(countMoves, lastMoveSelectionId);
	}

	public int getLastEndCellSelectionId() {
		return instance.lastMovesSelectionEndCell.get(countMoves);
	}
	
	/**
	 * Clears the move stack only; countMoves, the turn and the selection maps keep their values.
	 */
	public void setStartGame() {
		gameSemiMoves.clear();
	}
	
	public void addGameSemiMove(SemiMove semiMove) {
		// The counter advances before the push, so after the first semi-move countMoves is 1.
		countMoves++;
		gameSemiMoves.push(semiMove);
	}
	
	public boolean isWhiteMove() {
		return whiteMove;
	}

	public void setWhiteMove(boolean whiteMove) {
		this.whiteMove = whiteMove;
	}
	
	public Cell getStartCell() {
		return startCell;
	}

	public void setStartCell(Cell startCell) {
		this.startCell = startCell;
	}

	public int getCountMoves() {
		return countMoves;
	}
	
	/**
	 * These return live views of the internal map, so changes through them alter the board.
	 */
	public Set<CellName> getAllCellNames() {
		return board.keySet();
	}
	
	public Collection<Cell> getAllCells() {
		return board.values();
	}
	
	public Map<CellName, Cell> getBoardMap() {
		return board;
	}
	
}
