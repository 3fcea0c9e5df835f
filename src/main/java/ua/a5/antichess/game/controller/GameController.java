/*
 * Runs one human-versus-AI game by keeping the on-screen board (Board and Cell objects) in step
 * with the AI's grid of AICell objects. In tapToCell, a first tap selects a piece and lights the
 * target cells the AI reports, and a second tap on one of them calls doOurSemiMove. That method
 * draws the move with moveTo and starts a DoMoveAndWaitForAnswer task, which asks the AI for its
 * reply off the UI thread and pauses through publishProgress for a promotion choice or an en
 * passant capture. The reply comes back through the GameListener callbacks, and atEndSemiMove
 * draws it and checks for the end of the game. setAi must be called before any tap, and
 * androidIsThinking blocks taps and undo while a task runs.
 */
package ua.a5.antichess.game.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Stack;

import ua.a5.antichess.AppManager;
import ua.a5.antichess.R;
import ua.a5.antichess.ai.AI;
import ua.a5.antichess.ai.model.AICell;
import ua.a5.antichess.ai.model.AIMove;
import ua.a5.antichess.ai.model.AIPiece;
import ua.a5.antichess.ai.model.pieces.Bishop;
import ua.a5.antichess.ai.model.pieces.Knight;
import ua.a5.antichess.ai.model.pieces.Queen;
import ua.a5.antichess.ai.model.pieces.Rook;
import ua.a5.antichess.game.listener.GameListener;
import ua.a5.antichess.game.model.Board;
import ua.a5.antichess.game.model.Cell;
import ua.a5.antichess.game.model.CellName;
import ua.a5.antichess.game.model.Piece;
import ua.a5.antichess.game.model.PieceType;
import ua.a5.antichess.game.model.SemiMove;
import ua.a5.antichess.utils.AudioHelper;
import ua.a5.antichess.utils.UserPreferences;
import ua.a5.antichess.utils.ViewUtils;
import ua.a5.antichess.view.AcStart;
import ua.a5.antichess.view.adapter.AdapterPiece;
import ua.a5.antichess.view.adapter.ChoosePieceAdapter;

public class GameController implements GameListener {
	public static final String TAG = "Antichess: GameController";
	/**
	 * Appended by getPieceDrawableID when the marble theme is chosen, giving drawable names such
	 * as white_queen_marble.
	 */
	public static final String MARBLE_SUFFIX = "_marble";
	/**
	 * Colour prefixes placed before a piece name to build drawable names, and view ids after a
	 * "la_" or "tv_" prefix.
	 */
	public static final String WHITE_PREFIX = "white_";
	public static final String BLACK_PREFIX = "black_";

	/**
	 * Static, so the flag is shared by every controller; the constructor and moveTo set it.
	 */
	public static boolean started = false;
	/**
	 * Static game-over flag, cleared by the constructor and set by atEndSemiMove; undo refuses to
	 * run while it is true.
	 */
	public static boolean gameOver = false;

	/**
	 * Poll interval in milliseconds for the background thread's waits on progressPublishing.
	 */
	private static final long TIME_TO_SLEEP = 100;

	// Set while the UI thread is handling published progress
	private static volatile boolean progressPublishing = false;

	/**
	 * Shared board from Board.getInstance(); its start cell is the piece that moveTo moves.
	 */
	private Board board;
	
	/** Available cells for current state. */
	private LinkedHashSet<AICell> availableCells;
	
	/**
	 * Latest AI reply, set by doAISemiMove; null tells atEndSemiMove that the AI had no move,
	 * which ends the game.
	 */
	private AIMove aiMove;
	/**
	 * Destination of aiMove, worked out in advance so atEndSemiMove can look up the cell by name.
	 */
	private CellName aiMoveEndCellName;
	private Activity activity;
	/**
	 * Holds the last game-over dialog so that the dialog's Ok handler can dismiss it.
	 */
	private AlertDialog alertDialog;
	/**
	 * Passed to highlightCellAsAvailable, so movable pieces are marked only when this is true.
	 */
	private boolean highlightAvailableNeeded;
	private Handler handler;
	private AudioHelper audioHelper;
	private UserPreferences preferences;

	/** AI. */
	private AI ai;
	/**
	 * The AI's grid, indexed [row][col] with the same row and column numbers as the view Cells; it
	 * is taken from the AI in setAi.
	 */
	private AICell[][] field;
	/**
	 * Moves in play order, both human and AI; humanMoved and atEndSemiMove push onto it, and undo
	 * pops from it.
	 */
	private Stack<AIMove> history = new Stack<AIMove>();
	/**
	 * The running task, kept so that kill can cancel it.
	 */
	private DoMoveAndWaitForAnswer task;
	
	/** Cell that could be taken on aisle. */
	private AICell aislePerformedCell;
	/**
	 * Pending AI promotion, set by doAISemiMove or the aiPawnReachedEndLine callback;
	 * atEndSemiMove swaps the promoted piece onto the board and then clears it.
	 */
	private AIMove pawnReachedEndLine;
	/**
	 * Read once from OPTIONS_PIECE_COLOR (0 means white), so a preference changed later takes
	 * effect only in a new controller.
	 */
	private boolean isHumanWhite;

	/** We are waiting for AI to think about new move. */
	private volatile boolean androidIsThinking = false;

	
	
	
	/**
	 * Resets the shared static flags for a new game; the AI is attached afterwards through setAi,
	 * and until then tapToCell, kill and highlightCellsForMove cannot run.
	 */
	public GameController(Activity activity) {
		started = true;
		gameOver = false;
		availableCells = new LinkedHashSet<AICell>();
		this.activity = activity;
		this.board = Board.getInstance();
		this.handler = new Handler();
		this.audioHelper = AudioHelper.getInstance(AppManager.getInstance()
				.getContext());
		this.preferences = new UserPreferences(activity);
		
		isHumanWhite = (preferences.getIntPreference(
				"OPTIONS_PIECE_COLOR") == 0);
	}

	/**
	 * cancel(true) interrupts the background thread, and each polling loop in humanMoved returns
	 * on InterruptedException; the AI's own thread is then stopped, which needs ai to have been
	 * set.
	 */
	public void kill() {
		if (task != null) {
			task.cancel(true);
		}
		ai.stopThread();
	}

	public void setHighlightAvailableNeeded(boolean highlightAvailableNeeded) {
		this.highlightAvailableNeeded = highlightAvailableNeeded;
	}

	/**
	 * The grid is cached here, so every later field[row][col] lookup depends on this call having
	 * been made.
	 */
	public void setAi(AI ai) {
		this.ai = ai;
		field = ai.getField();
	}

	/**
	 * Taps are ignored while the AI is searching. A tap on a piece of the side to move selects it,
	 * and a second tap on the same piece deselects it. A tap on a target cell, whether empty or
	 * holding an opposing piece, plays the move.
	 */
	public void tapToCell(Cell cell) {
		if (!androidIsThinking) {
			Piece currentPiece = cell.getPiece();

			if (!cell.isCellEmpty()) {
				// if border of Cell is red or blue
				if (isLegalPieceColor(currentPiece)) {
					// if Cell is not selected
					if (!cell.isHighlighted()) {
						// if changing selection Cell
						if (board.getStartCell() != null) {
							// The old selection and its target cells are cleared first, so lights
							// from the previous piece do not stay on.
							board.getStartCell().highlightCell(false);
							highlightAvailableCells(false);
							availableCells.clear();
						}
						// A piece with no legal targets gets an empty set, and then nothing is
						// selected and the start cell is not changed.
						availableCells = ai.getAvailableCells(field[cell.getRow()][cell.getCol()]);
						if (!availableCells.isEmpty()) {
							// Highlight black cells        
							highlightCellsForMove(false);

							board.setStartCell(cell);
							// Highlight only available cells
							highlightAvailableCells(true);
							cell.highlightCell(true);
						}
					} else {// if Cell be selected
						// Turn off the frame
						cell.highlightCell(false);
						board.setStartCell(null);
						highlightAvailableCells(false);
						availableCells.clear();
						highlightCellsForMove(true);
					}
				} else { // border is black
					// if the cell had been selected
					if ( (board.getStartCell() != null) &&
							availableCells.contains(field[cell.getRow()][cell.getCol()])) {
					
						// Here the target holds an opposing piece, so the move is a capture; the
						// indicator turns to the computer before the task starts.
						setWhiteMoveIndicator(false);
						
						doOurSemiMove(cell);
					}
				}
			} else { // if Cell is empty
				// if the cell had been selected
				if ( (board.getStartCell() != null) && 
						availableCells.contains(field[cell.getRow()][cell.getCol()])) {
					setWhiteMoveIndicator(false);
					
					doOurSemiMove(cell);
					// After a move to an empty cell, the marks on movable pieces are switched off,
					// since the human's turn is over.
					highlightCellsForMove(false);
				}
			}
		}
	}

	/**
	 * Takes a Piece from chessboard and places it to "Pieces removed from the chessboard" panel
	 * 
	 * @param pieceType     a piece to be taken
	 * @param isWhitePiece  Whether the piece is white or black
	 */
	public void takePiece(PieceType pieceType, boolean isWhitePiece, boolean whiteMove) {
		// The panels with white ids collect the human's lost pieces, whatever colour the human
		// plays. Example: a human playing black loses a knight, so isWhitePiece is false, the
		// second clause holds, and la_white_knight is shown. A king has no panel and falls to
		// default.
		if ((isWhitePiece && isHumanWhite) || (!isHumanWhite && !isWhitePiece))	{
			// If taken pieces are of the user
			switch(pieceType) {
				case q:
					addToTakenPanel(R.id.la_white_queen, R.id.tv_white_queen);
					break;
				case r:
					addToTakenPanel(R.id.la_white_rook, R.id.tv_white_rook);
					break;
				case b:
					addToTakenPanel(R.id.la_white_bishop, R.id.tv_white_bishop);
					break;
				case n:
					addToTakenPanel(R.id.la_white_knight, R.id.tv_white_knight);
					break;
				case p:
					addToTakenPanel(R.id.la_white_pawn, R.id.tv_white_pawn);
					break;
				default:
					break;
			}
		} else {
			switch(pieceType) {
				case q:
					addToTakenPanel(R.id.la_black_queen, R.id.tv_black_queen);
					break;
				case r:
					addToTakenPanel(R.id.la_black_rook, R.id.tv_black_rook);
					break;
				case b:
					addToTakenPanel(R.id.la_black_bishop, R.id.tv_black_bishop);
					break;
				case n:
					addToTakenPanel(R.id.la_black_knight, R.id.tv_black_knight);
					break;
				case p:
					addToTakenPanel(R.id.la_black_pawn, R.id.tv_black_pawn);
					break;       
				default:
					break;
			}	
		}
	}

	private String getStringResource(int resId) {
		return activity.getResources().getString(resId);
	}

	/**
	 * Adds an icon to taken piece panel and increments its count.
	 */
	private void addToTakenPanel(int laPieceId, int tvPieceCountId) {
		activity.findViewById(laPieceId).setVisibility(View.VISIBLE);
		incrementTakenPieceCount(tvPieceCountId);
	}

	/**
	 * Only hides the icon; the count text is left as it is.
	 */
	private void removeFromTakenPanel(int laPieceId, int tvPieceCountId) {
		activity.findViewById(laPieceId).setVisibility(View.GONE);
	}

	/**
	 * Increments counter by 1.
	 */
	private void incrementTakenPieceCount(final int piece_count_id) {
		// The current count is read now, and the write is posted to the UI thread; a one-element
		// array lets the Runnable change the captured value. The text must parse as an integer, or
		// parseInt throws. Example: "2" becomes "3".
		final int[] count = {Integer.parseInt(
				((TextView) activity.findViewById(piece_count_id)).getText().toString())};

		activity.runOnUiThread(new Runnable() {
			public void run() {
				((TextView) activity.findViewById(piece_count_id)).setText("" + (++count[0]));
			}
		});
	}

	/**
	 * Decrements the count of a given piece.
	 */
	private void decrementTakenPieceCount(int laPieceId, int tvPieceCountId) {
		// The count never goes below zero, and the icon is hidden once the count reaches zero.
		// Example: "1" becomes "0" and the icon is hidden; "0" stays "0" and the icon is hidden
		// again.
		TextView view = (TextView) activity.findViewById(tvPieceCountId);
		if (view != null) {
			int count = Integer.parseInt(view.getText().toString());
			if (count > 0) {
				((TextView) activity.findViewById(tvPieceCountId)).setText("" + --count);
			}
			if (count == 0) {
				removeFromTakenPanel(laPieceId, tvPieceCountId);
			}
		}
	}

	/**
	 * This information panel indicates whose turn is now moving: the user or the AI
	 * 
	 * @param whiteMove   {@code true} if it is the user's turn
	 */
	private void setWhiteMoveIndicator(boolean whiteMove) {
		if (whiteMove) {
			((TextView) activity.findViewById(R.id.tv_progress)).setText(
					getStringResource(R.string.your_move));
			activity.findViewById(R.id.iv_you_move).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.iv_computer_move).setVisibility(View.GONE);
		} else {
			((TextView) activity.findViewById(R.id.tv_progress)).setText(
					getStringResource(R.string.computer_thinking));
			activity.findViewById(R.id.iv_you_move).setVisibility(View.GONE);
			activity.findViewById(R.id.iv_computer_move).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Disables the move indicator and displays the won/lost/draw message
	 * 
	 * @param msg   Lettering to be added to "Game is over" message
	 */
	private void disableIndicatorAtGameOver(String msg) {
		((TextView) activity.findViewById(R.id.tv_progress)).setText(
				getStringResource(R.string.game_over) + msg);
		activity.findViewById(R.id.iv_you_move).setVisibility(View.GONE);
		activity.findViewById(R.id.iv_computer_move).setVisibility(View.GONE);
	}

	/**
	 * Shows available cells
	 */
	private void highlightAvailableCells(boolean flag) {
		// Each AICell's row and column are turned into a cell name to find the matching view Cell.
		for (AICell c : availableCells) {
			board.getCell(Cell.getCellName(c.row, c.col)).highlightAvailableCell(flag, true);
		}
	}

	/**
	 * moveTo runs while the board's start cell still names the moved piece, and the task starts
	 * only after the view is updated. The task therefore sees endCell already holding the moved
	 * piece, which is how it spots a pawn that has reached promotion or taken en passant.
	 */
	private void doOurSemiMove(Cell endCell) {
		moveTo(endCell);

		highlightAvailableCells(false);
		availableCells.clear();
		endCell.highlightCell(true);
		endCell.setCellSelection(R.drawable.cell_selection_white);

		
		
		task = new DoMoveAndWaitForAnswer();
		task.execute(endCell);
	}

	/**
	 * Used when the AI has the first move, and by undo when the history becomes empty. The
	 * indicator update is posted through runOnUiThread, and the task gets no argument, so
	 * humanMoved receives null.
	 */
	public void doFirstAIMove() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				((TextView) activity.findViewById(R.id.tv_progress)).setText(
						getStringResource(R.string.computer_thinking));
				activity.findViewById(R.id.iv_you_move).setVisibility(View.GONE);
				activity.findViewById(R.id.iv_computer_move).setVisibility(View.VISIBLE);
			}
		});
		
		task = new DoMoveAndWaitForAnswer();
		task.execute();
	}

	/**
	 * Only prepares the AI move, without drawing it. The start cell is set to the AI's source cell
	 * so that moveTo in atEndSemiMove moves that piece, and the turn is switched now. A null move
	 * leaves aiMove null, which atEndSemiMove treats as game over.
	 */
	private void doAISemiMove(AIMove move) {
		if (move == null) {
			this.aiMove = null;
		} else {
			if (move.turnInto != null) {
				this.pawnReachedEndLine = move;
			}
			
			board.setStartCell(board.getCell(Cell.getCellName(move.from.row, move.from.col)));
	
			board.changeTurn();
	
			aiMoveEndCellName = Cell.getCellName(move.to.row, move.to.col);
			aiMove = move;
		}
	}

	/**
	 * Runs on the UI thread from onPostExecute. When the AI had no move, any pending promotion or
	 * en passant capture is applied first, and then the result is chosen in this order: blacks
	 * win, whites win, otherwise a draw.
	 */
	public void atEndSemiMove() {
		if (pawnReachedEndLine != null && aiMove == null) {
			AIMove aiMove = pawnReachedEndLine;
			Cell cell = board.getCell(Cell.getCellName(aiMove.to.row,
					aiMove.to.col));
			Cell newCell = new Cell(activity, cell.getCellName(),
					PieceType.getPieceType(aiMove.turnInto),
					getPieceDrawableID(aiMove.turnInto));
			board.addCellToBoard(newCell);
			pawnReachedEndLine = null;
		}
		
		if (aislePerformedCell != null) {
			AICell takenCell = aislePerformedCell;
			Cell cell = board.getCell(Cell.getCellName(takenCell.row, takenCell.col));
			cell.setAsEmpty();
			
			aislePerformedCell = null;
		}

		if (aiMove == null) {
			// Game is over.
			Log.d("###", "gameover!");
			
			if (ai.blacksWin()) {
				Log.d("###", "blacks won");
				gameOver = true;
				disableIndicatorAtGameOver(getStringResource(R.string.blacks_win));
				// The three booleans mark which outcome happened, in the order whites win, draw,
				// blacks win, as the three calls show.
				StatisticController.getInstance(activity).saveResult(ai.getDifficulty(),
						false, false, true);
				ai.stopThread();
				showGameOverDialog(getStringResource(R.string.dialog_blacks_win));
			} else if (ai.whitesWin()) {
				Log.d("###", "whites won");
				gameOver = true;
				disableIndicatorAtGameOver(getStringResource(R.string.whites_win));
				StatisticController.getInstance(activity).saveResult(ai.getDifficulty(),
						true, false, false);
				ai.stopThread();
				showGameOverDialog(getStringResource(R.string.dialog_whites_win));
			} else {
				Log.d("###", "stalemate");
				gameOver = true;
				disableIndicatorAtGameOver(getStringResource(R.string.draw));
				StatisticController.getInstance(activity).saveResult(ai.getDifficulty(),
						false, true, false);
				ai.stopThread();
				showGameOverDialog(getStringResource(R.string.dialog_draw));
			}
		} else {
			// The board's start cell was set to the AI's source in doAISemiMove, so this draws the
			// AI's move.
			moveTo(board.getCell(aiMoveEndCellName));
			board.getCell(aiMoveEndCellName).setCellSelection(R.drawable.cell_selection_white);
			
			System.out.println("### " + aiMove);
			
			// Only moves that were drawn are pushed, so undo pops this reply before it reaches the
			// human move pushed earlier in humanMoved.
			history.push(aiMove);
			
			// The promotion swap must come after moveTo, which copies the pawn to the destination;
			// the new Cell then replaces it with the chosen piece.
			if (pawnReachedEndLine != null) {
				AIMove aiMove = pawnReachedEndLine;
				Cell cell = board.getCell(Cell.getCellName(aiMove.to.row, aiMove.to.col));
				Cell newCell = new Cell(activity, cell.getCellName(),
						PieceType.getPieceType(aiMove.turnInto),
						getPieceDrawableID(aiMove.turnInto));
				board.addCellToBoard(newCell);
				pawnReachedEndLine = null;
			}
			
			// Removes a pawn captured en passant that was recorded through aislePerformed.
			if (aislePerformedCell != null) {
				AICell takenCell = aislePerformedCell;
				Cell cell = board.getCell(Cell.getCellName(takenCell.row, takenCell.col));
				cell.setAsEmpty();
				
				aislePerformedCell = null;
			}
			
			// An AI pawn that moved two rows can be taken en passant on the human's next move, so
			// its destination is kept for humanMoved. Example: rows 1 to 3 give |3-1| = 2, so
			// aislePerformedCell becomes aiMove.to.
			Cell endCell = board.getCell(aiMoveEndCellName);
			if (endCell != null && endCell.getPiece() != null && endCell.getPiece().getFigureType() == PieceType.p
					&& Math.abs(aiMove.to.row - aiMove.from.row) == 2) {
				aislePerformedCell = aiMove.to;
			} else {
				aislePerformedCell = null;
			}
			
			// Check winner
			if (ai.blacksWin()) {
				gameOver = true;
				disableIndicatorAtGameOver(getStringResource(R.string.blacks_win));
				StatisticController.getInstance(activity).saveResult(ai.getDifficulty(),
						false, false, true);
				ai.stopThread();
				showGameOverDialog(getStringResource(R.string.dialog_blacks_win));
			} else if (ai.whitesWin()) {
				gameOver = true;
				disableIndicatorAtGameOver(getStringResource(R.string.whites_win));
				StatisticController.getInstance(activity).saveResult(ai.getDifficulty(),
						true, false, false);
				ai.stopThread();
				showGameOverDialog(getStringResource(R.string.dialog_whites_win));
			} else if (ai.draw()) {
				gameOver = true;
				disableIndicatorAtGameOver(getStringResource(R.string.draw));
				StatisticController.getInstance(activity).saveResult(ai.getDifficulty(),
						false, true, false);
				ai.stopThread();
				showGameOverDialog(getStringResource(R.string.dialog_draw));
			} else {
				setWhiteMoveIndicator(true);
			}
		}
	}

	/**
	 * Only the latest dialog is held in alertDialog, and it is the one that Ok dismisses.
	 */
	private void showGameOverDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.game_over));
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			}
		});
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * A GameListener callback; it only records the reply, which onPostExecute later draws through
	 * atEndSemiMove.
	 */
	@Override
	public void aiMoved(AIMove aiMove) {
		doAISemiMove(aiMove);
	}
	
	@Override
	public void ai_humanMoved(Cell endCell) {
	}
	
	/**
	 * Stores the promoting move for atEndSemiMove to apply.
	 */
	@Override
	public void aiPawnReachedEndLine(AIMove aiMove) {
		this.pawnReachedEndLine = aiMove;
	}

	/**
	 * Returns the drawable id of a chess piece.
	 * 
	 * @param piece       the piece
	 */
	private int getPieceDrawableID(AIPiece piece) {
		// The sign of the weight is read relative to the human's colour: a positive weight gives
		// the opposite colour and a negative weight the human's own. Example: a human playing
		// white and Queen(-400) give white_queen, with _marble added under the marble theme.
		String color;
		if (!isHumanWhite && piece.getWeight() < 0 || 
				isHumanWhite && piece.getWeight() > 0) {
			color = BLACK_PREFIX;
		} else {
			color = WHITE_PREFIX;
		}
		String pieceName = PieceType.getPieceType(piece).getPieceName();
		String drawableIdName = color + pieceName;
		// The marble theme selects the marble drawable set.
		if (preferences.getIntPreference(
				"OPTIONS_THEME") == AcStart.THEME_MARBLE) {
			drawableIdName += MARBLE_SUFFIX;
		}
		return ViewUtils.getDrawableIdByName(activity, drawableIdName);
	}
	
	/**
	 * Returns id of views.
	 * 
	 * @param prefix    prefix of view
	 * @param piece       the piece
	 */
	private int getPieceID(String prefix, AIPiece piece) {
		// Both clauses reduce to weight > 0, so a positive weight picks black_ and any other
		// weight picks white_, whatever the human's colour. The prefix and name then form a view
		// name such as la_black_rook or tv_white_pawn.
		String color;
		if (!isHumanWhite && piece.getWeight() > 0 || 
				isHumanWhite && piece.getWeight() > 0) {
			color = BLACK_PREFIX;
		} else {
			color = WHITE_PREFIX;
		}
		String pieceName = PieceType.getPieceType(piece).getPieceName();
		String drawableIdName = color + pieceName;
		
		System.out.println("%%% " + prefix + drawableIdName);
		
		return ViewUtils.getIdByName(activity, prefix + drawableIdName);
	}

	/**
	 * Records the cell of a pawn captured en passant so that atEndSemiMove can empty it, and posts
	 * the taken-panel update to the UI thread.
	 */
	@Override
	public void aislePerformed(AICell takenCell) {
		aislePerformedCell = takenCell;

		Cell cell = board.getCell(Cell.getCellName(takenCell.row, takenCell.col));
		Piece piece = cell.getPiece();
		if (piece != null) {
			final PieceType pn = piece.getFigureType();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					takePiece(pn, piece.isWhitePiece(), board.isWhiteMove());
				}
			});
		}
	}

	/**
	 * Verify that a piece of a player
	 * 
	 * @param currentPiece
	 */
	private boolean isLegalPieceColor(Piece currentPiece) {
		// Null is never legal. Example: a human playing white with a white piece and isWhiteMove
		// true gives true; a human playing black with a black piece and isWhiteMove true also
		// gives true.
		boolean legal = true;
		if (currentPiece != null) {
			System.out.println("@@@ isHumanWhite=" + isHumanWhite+
					"; isWhitePiece()=" + currentPiece.isWhitePiece() + 
					"; isWhiteMove=" + board.isWhiteMove());
			if (isHumanWhite) {
				if (currentPiece.isWhitePiece() != board.isWhiteMove()) {
					legal = false;
				}
			} else {
				if (currentPiece.isWhitePiece() == board.isWhiteMove()) {
					legal = false;
				}
			}
		} else {
			legal = false;
		}
		return legal;
	}

	/**
	 * Moves the selected piece to selected cell
	 * 
	 * @param endCell to which the piece moves
	 */
	private void moveTo(Cell endCell) {
		// The captured piece is read and counted before updateCellStateFrom overwrites endCell;
		// after that step the capture could no longer be seen.
		boolean audioEnabled = preferences.getBooleanPreference(
				"OPTIONS_SOUND_EFFECTS");
		
		Piece piece = endCell.getPiece();
		if (piece != null) {
			PieceType pn = piece.getFigureType();
			takePiece(pn, piece.isWhitePiece(), board.isWhiteMove());
			if (audioEnabled) {
				audioHelper.playSound("SOUND_TAKE");
			}
		} else {
			if (audioEnabled) {
				audioHelper.playSound("SOUND_MOVE");
			}
		}

		ImageView iv;

		// The selection frames from the previous move are found through the ids the board stored
		// for it and then hidden.
		if (board.getCountMoves() > 0) {
			iv = (ImageView) activity.findViewById(
					board.getLastStartCellSelectionId());
			if (iv != null) {
				iv.setBackgroundResource(R.drawable.cell_selection);
				iv.setVisibility(View.INVISIBLE);
			}

			iv = (ImageView) activity.findViewById(
					board.getLastEndCellSelectionId());
			if (iv != null) {
				iv.setBackgroundResource(R.drawable.cell_selection);
				iv.setVisibility(View.INVISIBLE);
			}
		}

		// Stores the original status of the first cell
		Cell startCell = board.getStartCell();

		endCell.updateCellStateFrom(startCell);

		if (board.getCountMoves() >= 0) {
			started = true;
		}

		// The new semi-move and its selection ids are stored so that the next call can clear these
		// frames.
		board.addGameSemiMove(new SemiMove(startCell.getCellName(), endCell.getCellName()));
		board.addLastStartCellSelectionId(startCell.getSelectionId());
		board.addLastEndCellSelectionId(endCell.getSelectionId());


		// The start cell is saved because the castling branch below changes it for the rook's
		// recursive moveTo; it is restored afterwards.
		Cell oldStartCell = board.getStartCell();
		int startCol = board.getStartCell().getCol();
		int endCol = endCell.getCol();
		int row = endCell.getRow();

		/*
		 * if a king moves two columns to either side,
		 * move the Rook as well (castling)
		 */
		if (startCol == 3 || startCol == 4) {
			// The rook is moved for castling. Example: king from column 4 to 6 moves the rook from
			// column 7 to (6+4)/2 = 5; king from 4 to 2 moves it from 0 to 3.
			if (endCell.getPiece() != null && endCell.getPiece().getFigureType() == PieceType.k) {
				if (Math.abs(startCol - endCol) == 2) {
					Cell oldRookCell = board.getCell(
							Cell.getCellName(
									row, (endCol < startCol) ? 0 : 7));
					Cell newRookCell = board.getCell(
							Cell.getCellName(row, (endCol + startCol) / 2));

					board.setStartCell(oldRookCell);
					moveTo(newRookCell);
				}
			}
		} else {
			// This branch reverses castling during undo. Example: king from column 6 back to 4
			// moves the rook from 6-1 = 5 back to 7. The recursive call also records a semi-move
			// and plays a sound.
			if (endCell.getPiece() != null && endCell.getPiece().getFigureType() == PieceType.k) {
				if (Math.abs(startCol - endCol) == 2) {
					Cell newRookCell = board.getCell(
							Cell.getCellName(row, (endCol < startCol) ? 7 : 0));
					Cell oldRookCell = board.getCell(
							Cell.getCellName(row, startCol + ((endCol < startCol) ? -1 : 1)));

					board.setStartCell(oldRookCell);
					moveTo(newRookCell);
				}
			}
		}

		board.setStartCell(oldStartCell);
		if (board.isWhiteMove()) {
			highlightCellsForMove(true);
		}
	}

	/**
	 * With enable false, the marks on unselected pieces of the side to move are cleared. With
	 * enable true, the AI is asked for each cell's targets and pieces that can move get a mark;
	 * cells that are not the side to move's pieces are left alone.
	 */
	public void highlightCellsForMove(boolean enable) {
		Collection<Cell> cells = board.getAllCells();
		if(!enable)	{
			for (Cell c : cells) {
				if (isLegalPieceColor(c.getPiece())  && !c.isHighlighted()) {
					c.highlightCellAsAvailable(false);
				}
			}
		} else {
			for (Cell c : cells) {
				LinkedHashSet<AICell> available = ai.getAvailableCells(field[c.getRow()][c.getCol()]);
				if (available != null && available.size() > 0
						&& isLegalPieceColor(c.getPiece()) ) {
					c.highlightCell(false);
					c.highlightCellAsAvailable(highlightAvailableNeeded);
				} else {
					if (isLegalPieceColor(c.getPiece()) ) {
						c.highlightCellAsAvailable(false);
						c.highlightCell(false);
					}
				}
			}
		}
	}

	/**
	 * Pops the AI's reply and then the human move before it, returning to the human's last
	 * decision. Example: [human move, AI reply] empties the history. [AI opening move] leaves it
	 * empty after one pop, so the AI moves again.
	 */
	public void undo() {
		if (!androidIsThinking && !history.empty() && !isGameOver()) {
			undoSemiMove(history.pop());
			if (history.empty()) {
				doFirstAIMove();
			} else {
				undoSemiMove(history.pop());
				clearAllHighlight();
				highlightCellsForMove(true);
			}
		}
	}

	private void clearAllHighlight() {
		for (Cell cell : board.getAllCells()) {
			cell.highlightCell(false);
		}
	}
	/*
	 * Cancel the previous move.
	 * 
	 * @param mv the move to undo
	 */
	private void undoSemiMove(AIMove mv) {
		// start finding the cell
		Cell start = board.getCell(Cell.getCellName(mv.from.row, mv.from.col));
		// finish finding the cell
		Cell end = board.getCell(Cell.getCellName(mv.to.row, mv.to.col));
		// Specify the start cell
		board.setStartCell(end);
		// get the cell which piece was cut on the aisle
		Cell between = board.getCell(Cell.getCellName(Math.abs(mv.from.row + mv.to.row) / 2, mv.from.col));
		// if moving a Pawn on the aisle - to choose a cell between
		if (start.getPiece() == null && end.getPiece() == null && between.getPiece() != null && between.getPiece().getFigureType() == PieceType.p) {
			// The row is the midpoint of the move's rows (6 and 4 give 5). When both end cells are
			// empty and a pawn sits at that midpoint, that pawn is the piece that moveTo carries
			// back.
			board.setStartCell(between);
		}
		// remove the piece from the destination tile
		moveTo(start);
		// Get a piece which was taken
		AIPiece eats = mv.eats.firstElement();
		// A null first element of eats means the move took nothing; turnFrom is non-null only for
		// a promotion.
		AIPiece replace = mv.turnFrom;
		// If there was a replacement
		if (replace != null) {
			PieceType type = PieceType.getPieceType(replace);
			// After moveTo the promoted piece is back on the start cell, so that cell is rebuilt
			// with the piece it was before the promotion.
			Cell newCell = new Cell(
					activity, start.getCellName(), type, getPieceDrawableID(replace));
			board.addCellToBoard(newCell);
		}
		// The engine's state is rolled back between moving the piece back on screen and restoring
		// the captured piece.
		ai.undoMove(mv);
		if (eats != null) {
			PieceType type = PieceType.getPieceType(eats);
			System.out.println("%%% " + mv + " " + mv.from.piece);
			// End tile at Aisle move back one square
			if (ai.isAisleMove(mv)) {
				System.out.println("%%% Aisle undo");
				// In an en passant capture the taken pawn stood beside the destination, on the
				// start row: to.row - (to.row - from.row). Example: rows 3 to 2 give turn -1, so
				// row 3.
				int turn = mv.to.row - mv.from.row;
				end = board.getCell(Cell.getCellName(mv.to.row - turn, mv.to.col));
			}
			Cell newCell = new Cell(activity, end.getCellName(), type,
					getPieceDrawableID(eats));
			board.addCellToBoard(newCell);
			// The captured piece leaves the taken panel; its la_ and tv_ view ids come from
			// getPieceID.
			decrementTakenPieceCount(getPieceID("la_", eats),
					getPieceID("tv_", eats));
		}
	}
	
	/**
	 * Returns if the end of the game.
	 * 
	 * @return   {@code True} if the end of the game; {@code false} otherwise.
	 */
	public boolean isGameOver() {
		return gameOver;
	}
	
	/**
	 * Returns {@code true} if the human plays white;
	 * {@code false} for black.
	 */
	public boolean isHumanWhite() {
		return isHumanWhite;
	}
	
	/**
	 * A new instance is made for each move, since an AsyncTask runs only once. It uses the
	 * controller's fields, and it talks to the UI thread through publishProgress and the shared
	 * progressPublishing flag.
	 */
	private class DoMoveAndWaitForAnswer extends AsyncTask<Object, Object, Object> {

		/**
		 * Set either here on the background thread or by the promotion dialog's handler on the UI
		 * thread before progressPublishing is cleared.
		 */
		private AIMove humanMove;
		
		/**
		 * Codes placed first in each publishProgress payload so that onProgressUpdate can tell the
		 * two requests apart.
		 */
		private int PAWN_REACHED_END_LINE = 1;
		private int TAKING_ON_AISLE = 2;
		
		/**
		 * This runs on the thread that starts the task, before the search is queued, so no tap
		 * can come in between.
		 */
		@Override
		protected void onPreExecute() {
			// Disallow the user moves pieces
			androidIsThinking = true;
		}

		/**
		 * This runs on a background thread. androidIsThinking blocks tapToCell and undo for the
		 * whole AI search, and it is cleared when onPostExecute applies the AI reply on the UI
		 * thread.
		 */
		protected Object doInBackground(Object ... objects) {
			// No argument means the AI makes the opening move.
			if (objects != null && objects.length != 0) {
				humanMoved((Cell) objects[0]);
			} else {
				humanMoved(null);
			}
			return null;
		}
		
		/**
		 * The flag is cleared before atEndSemiMove, so the human can tap as soon as the reply is
		 * drawn.
		 */
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// After the move allow the user to move
			androidIsThinking = false;
			atEndSemiMove();
		}
		
		/**
		 * Retrieves a turn from players and computes move for AI player.
		 */
		private void humanMoved(Cell endCell) {
			// With no human move, the AI searches from the current position and the turn is
			// switched once.
			if (endCell == null) {
				ai.getNextMove(null);
				board.changeTurn();
			} else {
				Cell startCell = board.getStartCell();
				int startCol = startCell.getCol();
				int endCol = endCell.getCol();

				AICell from = field[startCell.getRow()][startCol];
				AICell to = field[endCell.getRow()][endCol];
				
				// En passant: the moved piece is a pawn, it moved one column sideways, and the
				// pawn remembered in aislePerformedCell is one row below the destination. Example:
				// a destination at row 2, column 3 checks field[3][3].
				if (endCell.getPiece() != null && endCell.getPiece().getFigureType() == PieceType.p
						&& Math.abs(from.col - to.col) == 1 && aislePerformedCell == field[to.row + 1][to.col]) {
					progressPublishing = true;
					// The capture is shown on the UI thread, and this thread then waits for
					// onProgressUpdate to release it.
					publishProgress(TAKING_ON_AISLE, aislePerformedCell);
					// The loop polls every TIME_TO_SLEEP (100) ms. If onProgressUpdate never
					// resets progressPublishing, this thread returns only when the task is
					// cancelled, and androidIsThinking stays true, which ignores all further taps.
					while (progressPublishing) {
						try {
							Thread.sleep(TIME_TO_SLEEP);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
					aislePerformedCell = null;
				}
				// The remembered pawn is cleared whether or not it was taken, so an en passant
				// chance lasts for one human move only.
				aislePerformedCell = null;

				// A pawn arriving on row 0 or row 7 is promoted, and the move is then built by the
				// dialog's handler instead of here.
				if (endCell.getPiece() != null && endCell.getPiece().getFigureType() == PieceType.p
						&& (to.row == 0 || to.row == 7)) {
					// This waits until the user picks a promotion piece. The dialog is not
					// cancelable, so the only way out is a choice, whose handler sets humanMove
					// and then clears the flag, or the task's cancellation, which ends the wait.
					progressPublishing = true;
					publishProgress(PAWN_REACHED_END_LINE, from, to);
					while (progressPublishing) {
						try {
							Thread.sleep(TIME_TO_SLEEP);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
				} else {
					humanMove = new AIMove(from, to);
				}
				// The human move is pushed before the AI replies, which keeps history in play
				// order for undo.
				history.push(humanMove);
				ai.getNextMove(humanMove);
				board.changeTurn();
			}
		}
		
		/**
		 * Runs on the UI thread from the promotion dialog and replaces the pawn's cell with the
		 * chosen piece.
		 */
		public void aiPawnReachedEndLine(AIMove aiMove) {
			Cell cell = board.getCell(Cell.getCellName(aiMove.to.row,
					aiMove.to.col));
			Cell newCell = new Cell(activity, cell.getCellName(),
					PieceType.getPieceType(aiMove.turnInto),
					getPieceDrawableID(aiMove.turnInto));
			board.addCellToBoard(newCell);
		}
	
		@Override
		protected void onProgressUpdate(final Object...values) {
			// Runs on the UI thread, so the dialogs and view changes here are allowed even though
			// the request came from the background.
			super.onProgressUpdate(values);
			
			if ((Integer) values[0] == PAWN_REACHED_END_LINE) {
				final AICell from = (AICell) values[1];
				final AICell to = (AICell) values[2];
				
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getResources().getString(R.string.choose_a_piece));
				// The colour is read from the preferences again, and it only picks the icons shown
				// in the dialog.
				boolean isWhite = (new UserPreferences(activity)
						.getIntPreference(
								"OPTIONS_PIECE_COLOR") == 0);
				
				AdapterPiece[] items = null;
				if (isWhite) {
					items = new AdapterPiece[] {
							new AdapterPiece(R.drawable.white_knight,
									getStringResource(R.string.knight)),
							new AdapterPiece(R.drawable.white_bishop,
									activity.getResources().getString(R.string.bishop)),
							new AdapterPiece(R.drawable.white_rook,
									activity.getResources().getString(R.string.rook)),
							new AdapterPiece(R.drawable.white_queen,
									activity.getResources().getString(R.string.queen))
					};
				} else {
					items = new AdapterPiece[] {
							new AdapterPiece(R.drawable.black_knight,
									getStringResource(R.string.knight)),
							new AdapterPiece(R.drawable.black_bishop,
									activity.getResources().getString(R.string.bishop)),
							new AdapterPiece(R.drawable.black_rook,
									activity.getResources().getString(R.string.rook)),
							new AdapterPiece(R.drawable.black_queen,
									activity.getResources().getString(R.string.queen))
					};
				}
				
				ChoosePieceAdapter adapter = new ChoosePieceAdapter(activity, R.layout.ad_choose, items);
				// Item positions match the adapter's order: 0 knight, 1 bishop, 2 rook, 3 queen.
				// The negative weights make getPieceDrawableID draw the piece in the human's
				// colour. Example: item 3 gives Queen(-400).
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
					    AIPiece piece = null;
					    switch (item) {
						    case 0:
						        piece = new Knight(-320, "");
						        break;
						    case 1:
						        piece = new Bishop(-270, "");
						        break;
						    case 2:
						        piece = new Rook(-350, "");
						        break;
						    case 3:
						        piece = new Queen(-400, "");
						        break;
					    }
					    humanMove = new AIMove(from, to, piece);
					    
					    aiPawnReachedEndLine(humanMove);
					    // The flag is cleared last, after humanMove is set, so the waiting thread
					    // resumes with the chosen move in place.
					    progressPublishing = false;
					}
				});
				builder.setCancelable(false);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
			// Counts the captured pawn, empties its cell and releases the waiting background
			// thread.
			if ((Integer) values[0] == TAKING_ON_AISLE) {
				AICell takenCell = (AICell) values[1];
				Cell cell = board.getCell(Cell.getCellName(takenCell.row, takenCell.col));
				Piece piece = cell.getPiece();
				if (piece != null) {
					final PieceType pn = piece.getFigureType();
					takePiece(pn, piece.isWhitePiece(), board.isWhiteMove());
				}
				cell.setAsEmpty();
				
				progressPublishing = false;
			}
		}
	}
}
