/*
 * Plays whole games on the AcStart screen. start builds and settles the activity, tap clicks
 * square views by their resource names, menu clicks option items, and confirm presses the positive
 * button of the latest alert. board reads the game's Board into a string with '.' for empty
 * squares. clearBoard and put change both that Board and the AI grid reached by reflection through
 * activity.controller.ai, so the screen and the search see the same position. Tests then check the
 * status text, capture panels, sounds, dialogs and stored statistics after each move.
 */
package ua.a5.antichess.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.SoundPool;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import ua.a5.antichess.AppTest;
import ua.a5.antichess.R;
import ua.a5.antichess.ai.AI;
import ua.a5.antichess.ai.model.AICell;
import ua.a5.antichess.ai.model.AIPiece;
import ua.a5.antichess.ai.model.pieces.Knight;
import ua.a5.antichess.ai.model.pieces.Pawn;
import ua.a5.antichess.ai.model.pieces.Rook;
import ua.a5.antichess.game.controller.GameController;
import ua.a5.antichess.game.model.Board;
import ua.a5.antichess.game.model.Cell;
import ua.a5.antichess.game.model.CellName;
import ua.a5.antichess.game.model.PieceType;
import ua.a5.antichess.utils.AudioHelper;
import ua.a5.antichess.utils.ViewUtils;

public class AcStartTest extends AppTest {
    /**
     * Rank 8 first, with lower case for black pieces and upper case for white.
     */
    private static final String OPENING =
            "rnbqkbnr/pppppppp/......../......../......../......../PPPPPPPP/RNBQKBNR";

    private ActivityController<AcStart> controller;
    private AcStart activity;

    private void start() {
        controller = Robolectric.buildActivity(AcStart.class).setup();
        activity = controller.get();
        settle();
    }

    /** The board read from the game's cells, rank 8 first, upper case for white. */
    private static String board() {
        StringBuilder s = new StringBuilder();
        for (int row = 0; row < 8; row++) {
            if (row > 0) s.append('/');
            for (int col = 0; col < 8; col++) {
                Cell cell = Board.getInstance().getCell(Cell.getCellName(row, col));
                // Takes the first letter of the PieceType name; for example, PieceType.r gives
                // 'r', which becomes 'R' for a white piece.
                char c = cell.getPiece() == null ? '.' : cell.getPiece().getFigureType().name().charAt(0);
                s.append(cell.getPiece() != null && cell.getPiece().isWhitePiece() ? Character.toUpperCase(c) : c);
            }
        }
        return s.toString();
    }

    private void tap(String... squares) {
        for (String square : squares) {
            // The view id has the square's own name, so "e2" resolves to R.id.e2.
            activity.findViewById(ViewUtils.getIdByName(activity, square)).performClick();
            settle();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private AICell[][] field() throws Exception {
        // Reads the private fields named controller and ai, so it depends on those names.
        return ((AI) get(get(activity, "controller"), "ai")).getField();
    }

    /** Leaves only the two kings, on the model and on the screen. */
    private void clearBoard() throws Exception {
        for (CellName name : CellName.values()) {
            if (name == CellName.e1 || name == CellName.e8) continue;
            Cell cell = Board.getInstance().getCell(name);
            // Row and column of a Cell index the AI grid directly, so both copies of the square
            // are cleared together.
            field()[cell.getRow()][cell.getCol()].piece = null;
            cell.setAsEmpty();
        }
    }

    /** Puts a piece on the model and on the screen; a negative weight is the human's (white). */
    private void put(String square, AIPiece piece) throws Exception {
        CellName name = CellName.valueOf(square);
        // The drawable name is "white_" or "black_" followed by the piece name; for example, a
        // Pawn of weight -80 gives "white_" plus the pawn's name.
        Cell cell = new Cell(activity, name, PieceType.getPieceType(piece), ViewUtils.getDrawableIdByName(activity,
                (piece.getWeight() < 0 ? "white_" : "black_") + PieceType.getPieceType(piece).getPieceName()));
        Board.getInstance().addCellToBoard(cell);
        field()[cell.getRow()][cell.getCol()].piece = piece;
    }

    @Test
    public void theBoardIsLaidOutForTheStoredColour() {
        start();
        assertEquals(OPENING, board());
        assertEquals("Your move", text(R.id.tv_progress));
        assertEquals(View.GONE, activity.findViewById(R.id.la_white_pawn).getVisibility());
        controller.pause().stop().destroy();

        // Resets the singletons again and stores black before the second start.
        newAppAsBlack();
        start();
        String board = board();
        // As black, the human's pieces fill the two bottom ranks, and the phone must already have
        // moved, so the top ranks differ from white's starting rows.
        assertTrue(board, board.endsWith("/pppppppp/rnbkqbnr"));
        assertFalse("the phone opened", board.startsWith("RNBKQBNR/PPPPPPPP/......../"));
        assertEquals("Your move", text(R.id.tv_progress));
    }

    private void newAppAsBlack() {
        try {
            newApp();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        preferences.setIntPreferences("OPTIONS_PIECE_COLOR", 1);
    }

    @Test
    public void aTapShowsTheTargetsAndAMoveGetsTheReply() {
        start();
        tap("e2");
        assertTrue(Board.getInstance().getCell(CellName.e2).isHighlighted());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.e4selection).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.d4selection).getVisibility());
        tap("e4");
        // After e2-e4 the phone's reply is the b8 knight to c6.
        assertEquals("r.bqkbnr/pppppppp/..n...../......../....P.../......../PPPP.PPP/RNBQKBNR", board());
        assertEquals("Your move", text(R.id.tv_progress));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_you_move).getVisibility());
    }

    @Test
    public void tapsWaitUntilThePhonesReplyIsShown() throws Exception {
        start();
        tap("e2");
        // No settle here, so the phone's reply is still in flight when the loop below starts.
        activity.findViewById(R.id.e4).performClick();
        // The search is over, and its reply is not yet on the screen.
        while (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) Thread.sleep(10);
        // These d2-d4 taps come before the reply is shown. The final board has no d-pawn move, so
        // they must be ignored.
        activity.findViewById(R.id.d2).performClick();
        activity.findViewById(R.id.d4).performClick();
        settle();
        assertEquals("r.bqkbnr/pppppppp/..n...../......../....P.../......../PPPP.PPP/RNBQKBNR", board());
    }

    @Test
    public void capturesFillThePanelsAndUndoTakesThemBack() {
        preferences.setBooleanPreference("OPTIONS_SOUND_EFFECTS", true);
        start();
        SoundPool sounds = soundPool();
        // e2-e4 plays only the move sound. After d2-d4 the phone's c6 knight takes on d4, which
        // plays the take sound and puts 1 in the white pawn panel, and Qxd4 then fills the black
        // knight panel.
        tap("e2", "e4");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.move));
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.take_1));
        tap("d2", "d4");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.take_1));
        assertEquals("1", text(R.id.tv_white_pawn));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.la_white_pawn).getVisibility());
        tap("d1", "d4");
        assertEquals("1", text(R.id.tv_black_knight));

        // One undo takes back both the human's Qxd4 and the phone's reply, emptying the knight
        // panel and leaving the phone's knight on d4.
        menu(R.id.miUndo);
        assertEquals("0", text(R.id.tv_black_knight));
        assertEquals(View.GONE, activity.findViewById(R.id.la_black_knight).getVisibility());
        assertEquals("r.bqkbnr/pppppppp/......../......../...nP.../......../PPP..PPP/RNBQKBNR", board());
        // A second undo returns to the position after e4 and Nc6 and hides the white pawn panel.
        menu(R.id.miUndo);
        assertEquals("r.bqkbnr/pppppppp/..n...../......../....P.../......../PPPP.PPP/RNBQKBNR", board());
        assertEquals(View.GONE, activity.findViewById(R.id.la_white_pawn).getVisibility());
    }

    private static SoundPool soundPool() {
        try {
            // Reads the private soundPool of the AudioHelper singleton created during start.
            return (SoundPool) get(AudioHelper.getInstance(null), "soundPool");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void soundsAreSilentWhenTheOptionIsOff() {
        start();
        tap("e2", "e4");
        assertFalse(shadowOf(soundPool()).wasResourcePlayed(R.raw.move));
    }

    @Test
    public void aPawnOnTheLastRowBecomesThePieceChosen() throws Exception {
        start();
        clearBoard();
        // The human's pawn goes from b7 to b8, and the phone keeps a pawn on h5. Item 2 of the
        // piece dialog is Rook, and choosing it must put a white rook on b8 both on screen and in
        // the AI grid.
        put("b7", new Pawn(-80, ""));
        put("h5", new Pawn(80, ""));
        tap("b7", "b8");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose a piece", shadowOf(dialog).getTitle().toString());
        assertEquals("Rook", dialog.getListView().getAdapter().getItem(2).toString());
        shadowOf(dialog).clickOnItem(2);
        settle();
        Cell b8 = Board.getInstance().getCell(CellName.b8);
        assertEquals(PieceType.r, b8.getPiece().getFigureType());
        assertTrue(b8.getPiece().isWhitePiece());
        // Row 0, column 1 of the AI grid is b8.
        assertTrue(field()[0][1].piece instanceof Rook);
        assertEquals("Your move", text(R.id.tv_progress));
    }

    @Test
    public void thePhonesEnPassantAndPromotionShow() throws Exception {
        start();
        clearBoard();
        put("d4", new Pawn(80, ""));
        put("e2", new Pawn(-80, ""));
        put("b2", new Pawn(80, ""));
        put("a1", new Rook(-350, ""));
        put("b1", new Knight(-320, ""));
        put("h2", new Pawn(-80, ""));
        // e2-e4 passes the phone's d4 pawn, which takes en passant onto e3, empties e4 and puts 1
        // in the white pawn panel.
        tap("e2", "e4");
        assertEquals("....k.../......../......../......../......../....p.../.p.....P/RN..K...", board());
        assertEquals("1", text(R.id.tv_white_pawn));
        // After h2-h3 the phone's b2 pawn takes the rook on a1 and becomes a black queen, and the
        // white rook panel shows 1.
        tap("h2", "h3");
        assertEquals(PieceType.q, Board.getInstance().getCell(CellName.a1).getPiece().getFigureType());
        assertFalse(Board.getInstance().getCell(CellName.a1).getPiece().isWhitePiece());
        assertEquals("1", text(R.id.tv_white_rook));
    }

    @Test
    public void theEndOfTheGameIsShownAndSavedUnderTheDifficulty() throws Exception {
        // Difficulty 2 is stored first, so the result is saved under keys starting with "2_".
        preferences.setIntPreferences(AI.OPTIONS_DIFFICULTY, 2);
        start();
        clearBoard();
        put("e4", new Pawn(-80, ""));
        put("d5", new Pawn(80, ""));
        put("a2", new Pawn(-80, ""));
        // e4xd5 leaves the phone with only its king, which the screen reports as the phone's win
        // and saves as one loss.
        tap("e4", "d5");
        assertTrue(GameController.gameOver);
        assertEquals("Game over, the phone wins", text(R.id.tv_progress));
        assertEquals("The phone has won this game.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        HashMap<String, Integer> saved = preferences.getHashMap();
        assertEquals(Integer.valueOf(1), saved.get("2_losses"));
        String over = board();
        // Taps after the game is over leave the board unchanged.
        tap("a2", "a3");
        assertEquals(over, board());
        confirm();
        controller.pause().stop().destroy();

        // Resets the singletons and the game-over flag for a second game, while the stored
        // statistics carry over.
        newApp();
        start();
        clearBoard();
        put("e4", new Pawn(-80, ""));
        put("d6", new Pawn(80, ""));
        put("a7", new Pawn(80, ""));
        // After e4-e5 the phone's d6 pawn can take on e5; the screen then reports the human's win,
        // saved as one win.
        tap("e4", "e5");
        assertEquals("Game over, you win", text(R.id.tv_progress));
        assertEquals(Integer.valueOf(1), preferences.getHashMap().get("2_wins"));
    }

    @Test
    public void newGameAndQuitAreConfirmed() {
        start();
        tap("e2", "e4");
        menu(R.id.miNew);
        confirm();
        assertEquals(OPENING, board());
        menu(R.id.miQuit);
        // Quit only finishes the activity after confirmation, with result code 1000.
        assertFalse(activity.isFinishing());
        confirm();
        assertTrue(activity.isFinishing());
        assertEquals(1000, shadowOf(activity).getResultCode());
    }

    @Test
    public void backAsksWhileAGameIsOn() {
        start();
        // Back during a game asks first, and the activity only finishes after confirmation.
        activity.onBackPressed();
        settle();
        assertFalse(activity.isFinishing());
        assertEquals("Leave the game in progress?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theMenuOpensOptionsStatisticsAndShare() {
        start();
        menu(R.id.miOptions);
        assertEquals(AcOptions.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu(R.id.miStatistics);
        assertEquals(AcStatistics.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu(R.id.miShare);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertNotNull(share);
        // Share starts an activity whose extras carry a non-empty image file and the app's share
        // message.
        assertTrue(((java.io.File) share.getSerializableExtra("SHARE_IMAGE_FILE_EXTRA")).length() > 0);
        assertEquals(activity.getString(R.string.share_msg), share.getStringExtra("SHARE_MESSAGE_EXTRA"));
    }
}
