package ua.a5.antichess.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;
import ua.a5.antichess.R;
import ua.a5.antichess.game.model.Board;
import ua.a5.antichess.game.model.Cell;
import ua.a5.antichess.game.model.CellName;
import ua.a5.antichess.utils.AudioHelper;
import ua.a5.antichess.view.AcStart;

/**
 * Plays the phone: starts the manifest's launcher activity under Robolectric and takes the user's
 * actions, one a line, from standard input: tap VIEW_ID, menu ITEM_ID, dialog BUTTON_OR_ITEM, back.
 * After each it waits until the app is idle and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    /**
     * Four fixed threads that run the app's AsyncTasks, so settle can count active and queued
     * tasks.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    /**
     * The last element is the screen on top; open adds, follow removes finished ones.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Each web view is browsed once: Set.add returns false on a repeat, which makes browse skip
     * it.
     */
    private final Set<WebView> browsed = new HashSet<>();
    /**
     * Toast count at the last print, so only a new toast is printed.
     */
    private int toastsShown;
    /**
     * Initialised when the class loads, before play redirects System.out, so it keeps the real
     * standard output.
     */
    private static final java.io.PrintStream screen = System.out;

    /**
     * Each failure is printed with its trace; System.exit then ends the JVM even though the
     * executor's non-daemon core threads are still alive.
     */
    public static void main(String[] args) {
        for (Failure failure : JUnitCore.runClasses(Phone.class).getFailures()) {
            System.out.println("The phone stopped: " + failure.getTrace());
        }
        System.exit(0);
    }

    @Test
    public void play() throws Exception {
        // Started before the app so its first requests find it; stopped after the last action.
        StandInServer server = new StandInServer();
        // The app's own debug prints go to standard error; the screen and the server's log stay here.
        System.setOut(System.err);
        // Without this the app's AsyncTasks would not run on the executor that settle watches.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Limited to the app's own package, so the manifest's launcher activity is the one
        // resolved.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        open(Class.forName(info.activityInfo.name), launcher);
        // Prints the first screen before any input is read.
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Ends at the end of input or once the stack is empty because the app closed.
        for (String line; (line = in.readLine()) != null && !stack.isEmpty(); ) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without an echo.
            if (line.isEmpty() || line.startsWith("#")) continue;
            screen.println("> " + line);
            // The limit of 2 keeps spaces in the argument, e.g. "dialog Sign in" gives "dialog"
            // and "Sign in".
            act(line.split("\\s+", 2));
            settle();
        }
        screen.println(stack.isEmpty() ? "The app has closed." : "End of actions.");
        server.stop();
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void open(Class<?> type, Intent intent) {
        // The covered screen is paused and stopped, as the platform does when a new one opens over
        // it.
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        // setup runs the whole start-up, through create, start and resume, before the controller
        // is stacked.
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup();
        stack.add(controller);
    }

    private void act(String[] action) throws Exception {
        String arg = action.length > 1 ? action[1] : "";
        // Read once here so tap and back reach a showing dialog before the activity underneath.
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean dialogShowing = dialog != null && dialog.isShowing();
        switch (action[0]) {
            case "tap":
                int id = top().getResources().getIdentifier(arg, "id", top().getPackageName());
                // A view in the showing dialog wins over one with the same id in the activity.
                View view = dialogShowing ? dialog.findViewById(id) : null;
                if (view == null) view = top().findViewById(id);
                if (view == null) screen.println("No view " + arg + " on this screen.");
                else view.performClick();
                break;
            case "menu":
                // clickMenuItem returns false when the activity's menu has no such item.
                if (!shadowOf(top()).clickMenuItem(top().getResources().getIdentifier(arg, "id", top().getPackageName()))) {
                    screen.println("No menu item " + arg + ".");
                }
                break;
            case "dialog":
                if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
                    screen.println("No dialog is open.");
                    break;
                }
                AlertDialog alert = (AlertDialog) dialog;
                // Buttons are tried first, positive, negative, then neutral, matching visible text
                // case-insensitively; the first match is clicked.
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    if (alert.getButton(which) != null && alert.getButton(which).getVisibility() == View.VISIBLE
                            && alert.getButton(which).getText().toString().equalsIgnoreCase(arg)) {
                        alert.getButton(which).performClick();
                        return;
                    }
                }
                // Then list items, clicked by their index through the shadow.
                CharSequence[] items = items(alert);
                for (int i = 0; i < items.length; i++) {
                    if (items[i].toString().equalsIgnoreCase(arg)) {
                        shadowOf(alert).clickOnItem(i);
                        return;
                    }
                }
                screen.println("The dialog has no " + arg + ".");
                break;
            case "back":
                // Back closes a showing dialog before the activity.
                if (dialogShowing) dialog.onBackPressed();
                else top().onBackPressed();
                break;
            default:
                screen.println("Actions: tap VIEW_ID, menu ITEM_ID, dialog BUTTON_OR_ITEM, back.");
        }
    }

    private static CharSequence[] items(AlertDialog alert) {
        // An empty array when the dialog has no list or no adapter, so callers can loop without
        // checks.
        if (alert.getListView() == null || alert.getListView().getAdapter() == null) return new CharSequence[0];
        CharSequence[] items = new CharSequence[alert.getListView().getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) items[i] = String.valueOf(alert.getListView().getAdapter().getItem(i));
        return items;
    }

    /** Runs the app until it is idle, opens what it started and closes what it finished; then prints. */
    private void settle() throws Exception {
        // At most 120 seconds in all; each round waits for quiet, then the loop ends once neither
        // browse nor follow found anything.
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; ) {
            int quiet = 0;
            // Five quiet checks in a row, each followed by a 20 ms sleep, are needed; one busy
            // check resets the count to 0.
            while (quiet < 5) {
                shadowOf(Looper.getMainLooper()).idle();
                // Work on the app's AsyncTasks, or on a plain thread of its own (the Facebook request's).
                boolean working = executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()
                        || Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Thread-"));
                // A showing dialog other than a progress dialog waits on the user, so it counts as
                // quiet even while work runs.
                Dialog dialog = ShadowDialog.getLatestDialog();
                boolean asking = dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
                quiet = (!working || asking) && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
                sleep();
            }
            // browse goes first; follow is tried only when there was nothing to browse.
            if (!browse() && !follow()) break;
        }
        print();
    }

    /** Plays the browser of a web view the app loaded: reports a redirect to its client. */
    private boolean browse() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only web views inside the latest showing dialog are looked at.
        if (dialog == null || !dialog.isShowing()) return false;
        List<WebView> views = new ArrayList<>();
        find(dialog.getWindow().getDecorView(), WebView.class, views);
        for (WebView web : views) {
            String url = shadowOf(web).getLastLoadedUrl();
            // Skips views with no loaded URL, no client, or already browsed.
            if (url == null || shadowOf(web).getWebViewClient() == null || !browsed.add(web)) continue;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are not followed, so the Location header can be handed to the client
                // as the page the browser would open next.
                connection.setInstanceFollowRedirects(false);
                String location = connection.getHeaderField("Location");
                // The query is cut from the URL and the fragment of a redirect is shortened to
                // "#…"; with no redirect the response code is printed.
                screen.println("browser: " + url.replaceAll("\\?.*", "") + " -> "
                        + (location == null ? connection.getResponseCode() : location.replaceAll("#.*", "#…")));
                // The client sees the redirect target as a page starting to load.
                if (location != null) shadowOf(web).getWebViewClient().onPageStarted(web, location, null);
            } catch (Exception e) {
                screen.println("browser: " + e);
            }
            // One view per call; settle calls again for any other.
            return true;
        }
        return false;
    }

    /** Opens an activity the app started, or closes a finished one; false when there was none. */
    private boolean follow() {
        // Taking the intent removes it from the queue, so each start is handled once.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            // A chooser is only printed, with its title and the inner intent's action, type, text
            // and stream; no activity opens.
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT);
                screen.println("chooser \"" + started.getStringExtra(Intent.EXTRA_TITLE) + "\": "
                        + target.getAction() + " " + target.getType() + " text=\"" + target.getStringExtra(Intent.EXTRA_TEXT)
                        + "\" stream=" + target.getParcelableExtra(Intent.EXTRA_STREAM));
                return true;
            }
            try {
                open(Class.forName(started.getComponent().getClassName()), started);
            } catch (Exception e) {
                screen.println("could not open " + started + ": " + e);
            }
            return true;
        }
        // With nothing started, a finishing top is destroyed and the one below restarted and
        // resumed, as on going back; an empty stack ends play.
        if (!stack.isEmpty() && top().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            return true;
        }
        return false;
    }

    private void print() throws Exception {
        // Only the latest toast text is printed, even when several appeared since the last screen.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            screen.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Sounds are printed even after the app has closed.
        printSounds();
        if (stack.isEmpty()) return;
        Activity activity = top();
        screen.println("[" + activity.getClass().getSimpleName() + "]");
        // The game screen is drawn as a board; every other screen as its texts.
        if (activity instanceof AcStart) printBoard(activity);
        else printViews(activity.getWindow().getDecorView(), activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog) dialog;
            // Title and message on one line, then list items, then the visible positive and
            // negative buttons.
            screen.println("dialog: " + (shadowOf(alert).getTitle() == null ? "" : shadowOf(alert).getTitle())
                    + (shadowOf(alert).getMessage() == null ? "" : " | " + shadowOf(alert).getMessage()));
            for (CharSequence item : items(alert)) screen.println("  item: " + item);
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                if (alert.getButton(which) != null && alert.getButton(which).getVisibility() == View.VISIBLE) {
                    screen.println("  button: " + alert.getButton(which).getText());
                }
            }
        } else if (dialog != null && dialog.isShowing()) {
            // Other dialogs, such as progress dialogs, show only that one is open.
            screen.println("dialog open");
        }
    }

    /** One line for each sound the app played since the last screen, named by its resource. */
    private static void printSounds() throws Exception {
        // The pool is a private field, so reflection reads it; getInstance builds the helper with
        // the app context if the app has not yet.
        Field field = AudioHelper.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) field.get(AudioHelper.getInstance(RuntimeEnvironment.getApplication())));
        for (int resId : new int[] {R.raw.move, R.raw.take_1}) {
            // One line for each recorded playback of the resource.
            for (Object played : sounds.getResourcePlaybacks(resId)) {
                screen.println("sound: " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(resId));
            }
        }
        // Clearing makes the next screen list only newer sounds.
        sounds.clearPlayed();
    }

    /** The board from the Board's cells, rank 8 at the top: upper case for white, a mark after each. */
    private void printBoard(Activity activity) {
        Board board = Board.getInstance();
        for (int row = 0; row < 8; row++) {
            // Row 0 is printed as rank 8, row 7 as rank 1.
            StringBuilder line = new StringBuilder().append(8 - row).append(' ');
            for (int col = 0; col < 8; col++) {
                Cell cell = board.getCell(Cell.getCellName(row, col));
                // The first letter of the piece's figure type, or a dot for an empty cell.
                char piece = cell.getPiece() == null ? '.' : cell.getPiece().getFigureType().name().charAt(0);
                line.append(cell.getPiece() != null && cell.getPiece().isWhitePiece() ? Character.toUpperCase(piece) : piece);
                line.append(mark(activity, cell));
            }
            screen.println(line);
        }
        screen.println("  a b c d e f g h   (* selected, + target, ^ can move, ~ last move)");
        // The board's drawable name and, as a sample, one piece's drawable.
        screen.println("board image: " + name(activity, shadowOf(((ImageView) activity.findViewById(R.id.board))
                .getDrawable()).getCreatedFromResId()) + "; e.g. " + pieceImage(activity, board));
        // The progress text, then [you] or [phone] for whichever move indicator is visible.
        screen.println(((TextView) activity.findViewById(R.id.tv_progress)).getText()
                + (activity.findViewById(R.id.iv_you_move).getVisibility() == View.VISIBLE ? " [you]" : "")
                + (activity.findViewById(R.id.iv_computer_move).getVisibility() == View.VISIBLE ? " [phone]" : ""));
        for (String side : new String[] {"white", "black"}) {
            StringBuilder taken = new StringBuilder();
            for (String piece : new String[] {"pawn", "knight", "bishop", "rook", "queen"}) {
                // A side's taken piece shows only when its la_ layout is visible; the count comes
                // from the matching tv_ view, e.g. " pawn x3".
                if (activity.findViewById(id(activity, "la_" + side + "_" + piece)).getVisibility() == View.VISIBLE) {
                    taken.append(' ').append(piece).append(" x")
                            .append(((TextView) activity.findViewById(id(activity, "tv_" + side + "_" + piece))).getText());
                }
            }
            if (taken.length() > 0) screen.println("taken (" + side + " panel):" + taken);
        }
    }

    private static String pieceImage(Activity activity, Board board) {
        // CellName order is a1 to a8, then b1, so the first piece on file a from rank 1 is the
        // sample.
        for (CellName name : CellName.values()) {
            Cell cell = board.getCell(name);
            if (cell.getPiece() != null) return name + " shows " + name(activity, cell.getPieceDrawableId());
        }
        return "no pieces";
    }

    private static char mark(Activity activity, Cell cell) {
        ImageView selection = cell.getCellSelection();
        // Blank when the selection is hidden or has no background.
        if (selection.getVisibility() != View.VISIBLE || selection.getBackground() == null) return ' ';
        String name = name(activity, shadowOf(selection.getBackground()).getCreatedFromResId());
        // Suffixes are checked in this order; a background matching none of them prints '*'.
        return name.endsWith("available_for_course") ? '+' : name.endsWith("_av") ? '^' : name.endsWith("white") ? '~' : '*';
    }

    private static String name(Activity activity, int resId) {
        // 0 and -1 stand for no resource, which the shadow reports when none was set.
        return resId == 0 || resId == -1 ? "none" : activity.getResources().getResourceEntryName(resId);
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** Every text on screen with its view's id; a check box or radio button shows [x] when checked. */
    private static void printViews(View view, Activity activity) {
        // Hidden views are skipped with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            if (view instanceof CompoundButton) text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
            // A view with a positive id is labelled with its entry name; one without is indented
            // by two spaces.
            screen.println((view.getId() > 0 ? activity.getResources().getResourceEntryName(view.getId()) + ": " : "  ") + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printViews(((ViewGroup) view).getChildAt(i), activity);
        }
    }

    /**
     * Depth-first, so matches come in layout order.
     */
    private static <T> void find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
