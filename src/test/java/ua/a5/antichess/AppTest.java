/*
 * Base for the Robolectric tests. Before each test, newApp clears the static instance fields of
 * four singleton classes by reflection, resets the game-over flag, sends paused AsyncTasks to a
 * two-thread pool it owns, and opens preferences on the test application. Subclasses drive the app
 * and then call settle. It idles the main looper and polls that pool and any thread named
 * "Thread-..." until the work has stopped or a non-progress dialog is waiting. get and set are
 * reflection helpers the subclasses use to reach private fields.
 */
package ua.a5.antichess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ua.a5.antichess.game.controller.GameController;
import ua.a5.antichess.game.controller.StatisticController;
import ua.a5.antichess.game.model.Board;
import ua.a5.antichess.utils.AudioHelper;
import ua.a5.antichess.utils.UserPreferences;

/**
 * Runs the app under Robolectric with its singletons new for each test, and waits for its work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Fixed pool of two threads with an unbounded queue. settle reads its active count and queue
     * to tell whether background tasks remain.
     */
    protected final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    protected UserPreferences preferences;

    @Before
    public void newApp() throws Exception {
        // Each of these classes keeps a static field named instance; setting it to null drops the
        // object a previous test left behind.
        for (Class<?> type : new Class<?>[] {Board.class, StatisticController.class, AudioHelper.class, AppManager.class}) {
            set(type, null, "instance", null);
        }
        GameController.gameOver = false;
        // Paused AsyncTasks now run on executor, so settle can see them through its counters.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        preferences = new UserPreferences(context());
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Pass null as object to write a static field, as newApp does.
     */
    protected static void set(Class<?> type, Object object, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }

    protected static Object get(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** Runs the main looper until the app's tasks are done, or wait on an open dialog. */
    protected void settle() {
        // A 60-second cap, so a task that never finishes cannot hang the test; when it passes, the
        // loop returns without failing.
        long end = System.currentTimeMillis() + 60000;
        // Returns only after five quiet passes in a row, about 100 ms at 20 ms each; any busy pass
        // resets the count to 0.
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean working = executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()
                    || Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Thread-"));
            // A pass is quiet when no work is found, or when an open dialog that is not a
            // ProgressDialog is waiting on the user. In either case the main looper must also be
            // idle.
            quiet = (!working || dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
