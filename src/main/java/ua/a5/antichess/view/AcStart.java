/*
 * Runs the antichess game screen. It picks a layout by display size, fills the shared Board with
 * 64 Cells set out for the stored piece colour and theme, and links a GameController with an AI
 * that plays the other side. Taps on cells go through the controller, and the options menu offers
 * undo, a new game, options, statistics, sharing a picture of the board, and quitting. onResume
 * rereads the preferences, so a changed theme swaps images in place and a switch to black lets the
 * AI make the opening move. A new game resets the static controller flags and the Board, then runs
 * onCreate again with the saved bundle.
 */
package ua.a5.antichess.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import ua.a5.antichess.AppManager;
import ua.a5.antichess.R;
import ua.a5.antichess.ai.AI;
import ua.a5.antichess.game.controller.GameController;
import ua.a5.antichess.game.model.Board;
import ua.a5.antichess.game.model.Cell;
import ua.a5.antichess.game.model.CellName;
import ua.a5.antichess.game.model.PieceType;
import ua.a5.antichess.utils.StorageUtils;
import ua.a5.antichess.utils.UserPreferences;
import ua.a5.antichess.utils.ViewUtils;
import ua.a5.socialapi.constants.SocialApiConst;

/**
 * Implements View.OnClickListener so that cell views can send taps to onClick, which finds the
 * cell from the view's tag.
 */
public class AcStart extends AcAds implements View.OnClickListener {

	/**
	 * Resource type passed to getIdentifier in revertThemeColors. The names passed there are fully
	 * qualified as package:drawable/name.
	 */
	public static final String ID = "id";

	/**
	 * Values stored under OPTIONS_THEME. An unset preference reads as -1, which setTheme replaces
	 * with THEME_WOOD.
	 */
	public static final int THEME_WOOD = 0;
	public static final int THEME_MARBLE = 1;

	/**
	 * AI for the computer side, built with controller.isHumanWhite(). On a new game its thread is
	 * stopped, and the re-run onCreate replaces it.
	 */
	private AI computersTurn;
	private UserPreferences userPreferences = new UserPreferences(this);

	private Board board;
	private GameController controller;
	/**
	 * Allows one opening AI move while the human plays black. It is set again when the colour
	 * preference changes or a new game is confirmed, and each first-move task clears it in
	 * onPreExecute.
	 */
	private boolean aiShouldMove = true;
	/**
	 * Set by the new-game dialog and consumed by the next onCreate, which then rebuilds the AI and
	 * may start the opening move.
	 */
	private boolean newGameStarted = false;
	/**
	 * Piece colour last read in onResume, 0 for white and 1 for black, starting at 0. A different
	 * value on resume marks that the AI may move first.
	 */
	private int player = 0;

	/**
	 * Theme the board and piece images are currently drawn in, compared with the stored preference
	 * in onResume.
	 */
	private int theme;

	/**
	 * Bundle from the first onCreate, passed back when a new game re-runs onCreate.
	 */
	private Bundle savedInstance;
	private boolean menuCreated;

	@Override
	public void onBackPressed() {
		// While the game is running, leaving asks for confirmation; once it is over, back is
		// handled at once.
		if (!controller.isGameOver())
			showDialogBack();
		else
			back();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		savedInstance = savedInstanceState;

		// Small 320x480 displays get their own layout; both layouts must provide the board,
		// laField and cell views used below.
		if (AppManager.getInstance().isDisplay320x480(this))
			setContentView(R.layout.ac_start_320);
		else
			setContentView(R.layout.ac_start);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		AppManager.getInstance().saveContext(this);

		overridePendingTransition(R.anim.animation_in, R.anim.animation_out);

		// The colour must be set before setTheme, because initChessBoardSetUp reads it to pick the
		// layout. An unset value (-1) becomes white.
		if (userPreferences.getIntPreference("OPTIONS_PIECE_COLOR") == -1) {
			userPreferences.setIntPreferences("OPTIONS_PIECE_COLOR", 0);
		}

		// The AI is given the controller and whether the human is white, and the controller gets
		// the AI back through setAi, so each can reach the other.
		controller = new GameController(this);
		computersTurn = new AI(controller, this, controller.isHumanWhite());
		board = Board.getInstance();

		setTheme();

		controller.setAi(computersTurn);
		board.setWhiteMove(Boolean.TRUE); // initialize the game with white
											// moves
		if (userPreferences.getIntPreference("OPTIONS_PIECE_COLOR") == 0) {
			// With the human on white, move hints for the first move are shown right away. This
			// call passes true without reading the highlight preference.
			controller.highlightCellsForMove(Boolean.TRUE);
		}
		// True only when onCreate is re-run from the new-game dialog. A fresh activity has it
		// false, so there the opening AI move comes from onResume instead.
		if (newGameStarted) {
			newGameStarted = Boolean.FALSE;
			// A second AI replaces the one made above, for the colour the controller reports now.
			computersTurn = new AI(controller, this, controller.isHumanWhite());
			controller.setAi(computersTurn);
			board.setWhiteMove(Boolean.TRUE); // initialize the
			// game with white moves
			if (userPreferences
					.getIntPreference("OPTIONS_PIECE_COLOR") == 1
					&& aiShouldMove)
				/* should make first AI move */
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected void onPreExecute() {
						// The flag is cleared on the UI thread before the task is queued, so a
						// later onResume does not start a second first move.
						aiShouldMove = false;
					}

					@Override
					protected Void doInBackground(Void... params) {
						controller.doFirstAIMove();
						return null;
					}
				}.execute();

			// The hint preference defaults to true when unset, and the controller keeps it for
			// later moves.
			boolean highlightNeeded = userPreferences
					.getBooleanPreference(
							"OPTIONS_HIGHLIGHT_AVAILABLE",
							Boolean.TRUE);
			controller.setHighlightAvailableNeeded(highlightNeeded);
			if (userPreferences
					.getIntPreference("OPTIONS_PIECE_COLOR") == 0) {
				controller.highlightCellsForMove(highlightNeeded);
			}
		}

	}

	/**
	 * An unset theme (-1) is stored as wood. Any stored value other than THEME_MARBLE is drawn as
	 * wood.
	 */
	private void setTheme() {
		if (userPreferences.getIntPreference("OPTIONS_THEME") == -1) {
			userPreferences.setIntPreferences("OPTIONS_THEME",
					THEME_WOOD);
		}
		int themeId = userPreferences.getIntPreference("OPTIONS_THEME");
		theme = themeId == THEME_MARBLE ? THEME_MARBLE : THEME_WOOD;
		// Must run after the theme field is set, since the piece setup reads that field for the
		// marble suffix as well as using the board drawable chosen from it.
		initChessBoardSetUp(theme);
	}

	@Override
	protected void onResume() {
		super.onResume();
		/* restore settings */
		UserPreferences userPreferences = new UserPreferences(this);

		int themeId = userPreferences.getIntPreference("OPTIONS_THEME");

		// revertThemeColors flips each piece from its current set, so it is called only when the
		// stored theme differs from the drawn one. For example, drawn 0 (wood) and stored 1 gives
		// revertThemeColors(1); calling it with no change would flip the pieces to the wrong set.
		if (theme != themeId) {
			revertThemeColors(themeId);
		}
		theme = themeId;

		int currentUserColor = userPreferences.getIntPreference("OPTIONS_PIECE_COLOR");
		// Example: player starts at 0, so a first resume with stored colour 1 sets aiShouldMove. A
		// resume after switching from 1 to 0 also sets it, but the move below only runs for colour
		// 1.
		if (player != currentUserColor) {
			aiShouldMove = Boolean.TRUE;
		}
		player = currentUserColor;

		// On a resume with the human on black (colour 1), the AI makes the opening move once. The
		// flag is cleared on the UI thread before the task is queued, and the move is skipped
		// when the game is over.
		if (userPreferences.getIntPreference("OPTIONS_PIECE_COLOR") == 1
				&& aiShouldMove && !GameController.gameOver)
			/* should make first AI move */
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() {
					aiShouldMove = false;
				}

				@Override
				protected Void doInBackground(Void... params) {
					controller.doFirstAIMove();
					return null;
				}
			}.execute();

		// The hint setting is passed on every resume so that a change made in options takes
		// effect; cells are highlighted at once only when the human is white.
		boolean highlightNeeded = userPreferences.getBooleanPreference(
				"OPTIONS_HIGHLIGHT_AVAILABLE", Boolean.TRUE);
		controller.setHighlightAvailableNeeded(highlightNeeded);
		if (userPreferences.getIntPreference("OPTIONS_PIECE_COLOR") == 0) {
			controller.highlightCellsForMove(highlightNeeded);
		}
	}

	/**
	 * Swaps the board image and every piece image between the wood and marble sets. Any themeId
	 * other than THEME_MARBLE selects the wood board.
	 */
	public void revertThemeColors(int themeId) {
		/* set new theme background */
		if (themeId == THEME_MARBLE)
			((ImageView) findViewById(R.id.board))
					.setImageResource(R.drawable.board_wood_large_marble);
		else
			((ImageView) findViewById(R.id.board))
					.setImageResource(R.drawable.board_wood_large);
		/* change pieces colors */
		Map<CellName, Cell> boardMap = board.getBoardMap();
		Iterator<CellName> boardCellIterator = boardMap.keySet().iterator();
		while (boardCellIterator.hasNext()) {
			CellName cellName = boardCellIterator.next();
			Cell cell = boardMap.get(cellName);
			// The name is read before the empty check, so every cell, empty ones included, needs a
			// drawable id that resolves to a resource name.
			int id = cell.getPieceDrawableId();
			String drawableFullName = this.getResources().getResourceName(id);
			// Keeps the entry part after '/', e.g. white_rook from package:drawable/white_rook.
			String drawableName = drawableFullName.substring(drawableFullName.indexOf("/")+1, drawableFullName.length());

			// Cells with no piece, or whose drawable name contains "empty", keep their image.
			if (cell.getPiece() == null || drawableName.contains("empty"))
				continue;

			// The switch goes by the current image, not by themeId: white_rook becomes
			// white_rook_marble, and white_rook_marble loses its last '_' part to become
			// white_rook.
			boolean needMarble = drawableName.endsWith("marble") ? Boolean.FALSE
					: Boolean.TRUE;

			if (needMarble) {
				drawableName += "_marble";
			} else {
				drawableName = drawableName.substring(0, drawableName.lastIndexOf("_"));
			}
			// The fully qualified package:drawable/name form lets getIdentifier find the drawable
			// even though ID is passed as the type.
			drawableName = getPackageName() + ":drawable/"+drawableName;
			
			int pieceId = getResources().getIdentifier(drawableName, ID,
					getPackageName());
			// The stored id is updated along with the image, so the next swap reads the new name.
			cell.getCellBackground().setBackgroundDrawable(null);
			cell.setPieceDrawableId(pieceId);
			cell.getCellBackground().setBackgroundDrawable(
					getResources().getDrawable(pieceId));

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private void initChessBoardSetUp(int theme) {

		// Colour 0 means the human is white; any other value builds the black layout.
		boolean whitePlayer = userPreferences
				.getIntPreference("OPTIONS_PIECE_COLOR") == 0;

		int boardThemeDrawable = theme == THEME_WOOD ? R.drawable.board_wood_large
				: R.drawable.board_wood_large_marble;
		if (whitePlayer) {
			initHumanWhitesChessBoardSchema(boardThemeDrawable);
		} else {
			initHumanBlacksChessBoardSchema(boardThemeDrawable);
		}
	}

	/**
	 * Puts white pieces on ranks 1 and 2 and black pieces on ranks 7 and 8, with queens on d1 and
	 * d8 and kings on e1 and e8.
	 */
	private void initHumanWhitesChessBoardSchema(int boardThemeDrawable) {
		/* set empty field */
		initEmptyBoardCellsAndColorTheme(boardThemeDrawable);

		// Piece drawables are looked up by name, e.g. white_rook or white_rook_marble.
		// revertThemeColors relies on this naming to swap sets.
		String addSuffix = theme == THEME_MARBLE ? "_marble" : "";

		board.addCellToBoard(new Cell(AcStart.this, CellName.a1, PieceType.r,
				ViewUtils.getDrawableIdByName(this, "white_rook" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.b1, PieceType.n,
				ViewUtils.getDrawableIdByName(this, "white_knight" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.c1, PieceType.b,
				ViewUtils.getDrawableIdByName(this, "white_bishop" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.d1, PieceType.q,
				ViewUtils.getDrawableIdByName(this, "white_queen" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.e1, PieceType.k,
				ViewUtils.getDrawableIdByName(this, "white_king" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.f1, PieceType.b,
				ViewUtils.getDrawableIdByName(this, "white_bishop" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.g1, PieceType.n,
				ViewUtils.getDrawableIdByName(this, "white_knight" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.h1, PieceType.r,
				ViewUtils.getDrawableIdByName(this, "white_rook" + addSuffix)));

		board.addCellToBoard(new Cell(AcStart.this, CellName.a2, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "white_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.b2, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "white_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.c2, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "white_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.d2, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "white_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.e2, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "white_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.f2, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "white_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.g2, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "white_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.h2, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "white_pawn" + addSuffix)));

		board.addCellToBoard(new Cell(AcStart.this, CellName.a8, PieceType.r,
				ViewUtils.getDrawableIdByName(this, "black_rook" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.b8, PieceType.n,
				ViewUtils.getDrawableIdByName(this, "black_knight" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.c8, PieceType.b,
				ViewUtils.getDrawableIdByName(this, "black_bishop" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.d8, PieceType.q,
				ViewUtils.getDrawableIdByName(this, "black_queen" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.e8, PieceType.k,
				ViewUtils.getDrawableIdByName(this, "black_king" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.f8, PieceType.b,
				ViewUtils.getDrawableIdByName(this, "black_bishop" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.g8, PieceType.n,
				ViewUtils.getDrawableIdByName(this, "black_knight" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.h8, PieceType.r,
				ViewUtils.getDrawableIdByName(this, "black_rook" + addSuffix)));

		board.addCellToBoard(new Cell(AcStart.this, CellName.a7, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "black_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.b7, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "black_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.c7, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "black_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.d7, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "black_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.e7, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "black_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.f7, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "black_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.g7, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "black_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.h7, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "black_pawn" + addSuffix)));

	}

	/**
	 * Mirrors the white layout. Black pieces fill ranks 1 and 2 with the king on d1 and the queen
	 * on e1, and white pieces fill ranks 7 and 8 with the king on d8 and the queen on e8, so rank
	 * 1 holds the human's pieces in both layouts.
	 */
	private void initHumanBlacksChessBoardSchema(int boardThemeDrawable) {
		/* set empty field */
		initEmptyBoardCellsAndColorTheme(boardThemeDrawable);

		String addSuffix = theme == THEME_MARBLE ? "_marble" : "";

		board.addCellToBoard(new Cell(AcStart.this, CellName.a1, PieceType.r,
				ViewUtils.getDrawableIdByName(this, "black_rook" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.b1, PieceType.n,
				ViewUtils.getDrawableIdByName(this, "black_knight" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.c1, PieceType.b,
				ViewUtils.getDrawableIdByName(this, "black_bishop" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.d1, PieceType.k,
				ViewUtils.getDrawableIdByName(this, "black_king" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.e1, PieceType.q,
				ViewUtils.getDrawableIdByName(this, "black_queen" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.f1, PieceType.b,
				ViewUtils.getDrawableIdByName(this, "black_bishop" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.g1, PieceType.n,
				ViewUtils.getDrawableIdByName(this, "black_knight" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.h1, PieceType.r,
				ViewUtils.getDrawableIdByName(this, "black_rook" + addSuffix)));

		board.addCellToBoard(new Cell(AcStart.this, CellName.a2, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "black_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.b2, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "black_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.c2, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "black_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.d2, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "black_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.e2, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "black_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.f2, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "black_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.g2, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "black_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.h2, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "black_pawn" + addSuffix)));

		board.addCellToBoard(new Cell(AcStart.this, CellName.a8, PieceType.r,
				ViewUtils.getDrawableIdByName(this, "white_rook" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.b8, PieceType.n,
				ViewUtils.getDrawableIdByName(this, "white_knight" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.c8, PieceType.b,
				ViewUtils.getDrawableIdByName(this, "white_bishop" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.d8, PieceType.k,
				ViewUtils.getDrawableIdByName(this, "white_king" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.e8, PieceType.q,
				ViewUtils.getDrawableIdByName(this, "white_queen" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.f8, PieceType.b,
				ViewUtils.getDrawableIdByName(this, "white_bishop" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.g8, PieceType.n,
				ViewUtils.getDrawableIdByName(this, "white_knight" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.h8, PieceType.r,
				ViewUtils.getDrawableIdByName(this, "white_rook" + addSuffix)));

		board.addCellToBoard(new Cell(AcStart.this, CellName.a7, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "white_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.b7, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "white_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.c7, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "white_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.d7, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "white_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.e7, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "white_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.f7, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "white_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.g7, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "white_pawn" + addSuffix)));
		board.addCellToBoard(new Cell(AcStart.this, CellName.h7, PieceType.p,
				ViewUtils.getDrawableIdByName(this, "white_pawn" + addSuffix)));

	}

	/**
	 * Sets the board image and adds the 32 empty cells of ranks 3 to 6. With the 32 piece cells
	 * added after it, each of the 64 squares gets a Cell.
	 */
	private void initEmptyBoardCellsAndColorTheme(int boardThemeDrawable) {
		((ImageView) findViewById(R.id.board))
				.setImageResource(boardThemeDrawable);
		board.addCellToBoard(new Cell(AcStart.this, CellName.a3));
		board.addCellToBoard(new Cell(AcStart.this, CellName.a4));
		board.addCellToBoard(new Cell(AcStart.this, CellName.a5));
		board.addCellToBoard(new Cell(AcStart.this, CellName.a6));
		board.addCellToBoard(new Cell(AcStart.this, CellName.b3));
		board.addCellToBoard(new Cell(AcStart.this, CellName.b4));
		board.addCellToBoard(new Cell(AcStart.this, CellName.b5));
		board.addCellToBoard(new Cell(AcStart.this, CellName.b6));
		board.addCellToBoard(new Cell(AcStart.this, CellName.c3));
		board.addCellToBoard(new Cell(AcStart.this, CellName.c4));
		board.addCellToBoard(new Cell(AcStart.this, CellName.c5));
		board.addCellToBoard(new Cell(AcStart.this, CellName.c6));
		board.addCellToBoard(new Cell(AcStart.this, CellName.d3));
		board.addCellToBoard(new Cell(AcStart.this, CellName.d4));
		board.addCellToBoard(new Cell(AcStart.this, CellName.d5));
		board.addCellToBoard(new Cell(AcStart.this, CellName.d6));
		board.addCellToBoard(new Cell(AcStart.this, CellName.e3));
		board.addCellToBoard(new Cell(AcStart.this, CellName.e4));
		board.addCellToBoard(new Cell(AcStart.this, CellName.e5));
		board.addCellToBoard(new Cell(AcStart.this, CellName.e6));
		board.addCellToBoard(new Cell(AcStart.this, CellName.f3));
		board.addCellToBoard(new Cell(AcStart.this, CellName.f4));
		board.addCellToBoard(new Cell(AcStart.this, CellName.f5));
		board.addCellToBoard(new Cell(AcStart.this, CellName.f6));
		board.addCellToBoard(new Cell(AcStart.this, CellName.g3));
		board.addCellToBoard(new Cell(AcStart.this, CellName.g4));
		board.addCellToBoard(new Cell(AcStart.this, CellName.g5));
		board.addCellToBoard(new Cell(AcStart.this, CellName.g6));

		board.addCellToBoard(new Cell(AcStart.this, CellName.h3));
		board.addCellToBoard(new Cell(AcStart.this, CellName.h4));
		board.addCellToBoard(new Cell(AcStart.this, CellName.h5));
		board.addCellToBoard(new Cell(AcStart.this, CellName.h6));
	}

	@Override
	public void onClick(View v) {
		// The view tag must be the name of a CellName constant; valueOf throws
		// IllegalArgumentException for any other text. Taps after the game is over are ignored.
		String tag = v.getTag().toString();
		CellName cellName = CellName.valueOf(tag);

		Cell cell = board.getCell(cellName);
		if (!controller.isGameOver())
			controller.tapToCell(cell);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops the controller and resets the static started flag and the shared Board, so a later
		// game screen begins from the start position.
		controller.kill();
		GameController.started = Boolean.FALSE;
		board.setStartGame();
	}

	private void showDialogNewGame() {
		new AlertDialog.Builder(AcStart.this)
				.setMessage(R.string.are_you_sure_to_start_new)
				.setTitle(R.string.new_game)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The order matters. The static flags and Board are reset, and the
								// AI thread and controller stopped, before onCreate builds a new
								// controller and new cells. newGameStarted then makes that
								// onCreate rebuild the AI and, for a human on black, start the
								// opening move.
								GameController.started = Boolean.FALSE;
								aiShouldMove = Boolean.TRUE;
								newGameStarted = Boolean.TRUE;
								GameController.gameOver = Boolean.FALSE;
								board.setStartGame();
								computersTurn.stopThread();
								controller.kill();
								onCreate(savedInstance);
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								/* Cancel clicked */
							}
						}).show();
	}

	private void showDialogQuit() {
		new AlertDialog.Builder(AcStart.this)
				.setMessage(R.string.are_you_sure_to_quit)
				.setTitle(R.string.quit)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Result code 1000 is set for the calling activity before this one
								// finishes.
								setResult(1000);
								AcStart.this.finish();
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								/* Cancel clicked */
							}
						}).show();
	}

	private void showDialogBack() {
		new AlertDialog.Builder(AcStart.this)
				.setMessage(R.string.are_you_sure_to_menu)
				.setTitle(R.string.quit)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								back();
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								/* Cancel clicked */
							}
						}).show();
	}

	private void back() {
		// Calls the superclass back handling directly, skipping this class's confirmation.
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_context, menu);
		// Menu items come from menu_context; the superclass result decides whether the menu is
		// shown.
		menuCreated = super.onCreateOptionsMenu(menu);
		return menuCreated;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true; any other item goes to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.miUndo:
			controller.undo();
			break;

		case R.id.miNew:
			showDialogNewGame();
			break;

		case R.id.miOptions:
			// Options and statistics open as separate activities. Changes made in options are
			// picked up by onResume when this screen returns.
			startActivity(new Intent(this, AcOptions.class));
			break;

		case R.id.miStatistics:
			 startActivity(new Intent(this, AcStatistics.class));
			break;

		case R.id.miShare:

			doShareAction();
			break;

		case R.id.miQuit:
			showDialogQuit();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private void doShareAction() {
		// Works in three steps: setup and capture on the UI thread, the file write in the
		// background, and the share launch after the background step.
		new AsyncTask<Void, Void, Void>() {

			ProgressDialog progressDialog;
			Intent intent;
			Bitmap bitmap;

			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(AcStart.this);
				progressDialog.setMessage(getString(R.string.wait_msg));
				// The dialog cannot be cancelled, so the user waits until onPostExecute dismisses
				// it.
				progressDialog.setCancelable(false);
				progressDialog.show();
				// The share intent carries the image-and-message action and the share text; the
				// image file is added in the background step.
				intent = AppManager.getInstance().createShareIntent();
				intent.putExtra(SocialApiConst.Intents.SHARE_ACTION_EXTRA,
						SocialApiConst.ShareAction.SHARE_IMAGE_AND_MESSAGE);
				intent.putExtra(SocialApiConst.Intents.SHARE_MESSAGE_EXTRA,
						getString(R.string.share_msg));
				// The board is captured here, on the UI thread that draws it; the background step
				// only writes the file.
				View laField = findViewById(R.id.laField);
				laField.setDrawingCacheEnabled(Boolean.TRUE);
				// The bitmap is made before the drawing cache is turned off again.
				bitmap = Bitmap.createBitmap(laField.getDrawingCache());
				laField.setDrawingCacheEnabled(Boolean.FALSE);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// The file written from the captured bitmap is attached to the intent as a File
				// extra.
				File fieldImageFile = StorageUtils.writeBitmapToFile(
						AcStart.this, bitmap, "chess field");
				intent.putExtra(SocialApiConst.Intents.SHARE_IMAGE_FILE_EXTRA,
						fieldImageFile);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				progressDialog.dismiss();
				progressDialog = null;
				// The dialog reference is dropped and a collection requested after the bitmap
				// work, before the share activity starts.
				System.gc();
				startActivity(intent);
			}

		}.execute();

	}

}
