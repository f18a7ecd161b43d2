/*
 * Robolectric tests of play: swapping pieces by dragging, the move counter and clock, scoring when
 * a puzzle is solved, level navigation and grid size, and sound and vibration. launch stores the
 * level, the highest solved level and the sound flag, then starts the game and makes its window
 * visible. idle advances the paused main looper's clock, which drives the game's timer. drag and
 * solve play moves on the MovePanel, whose children are pieces placed by their RelativeLayout
 * margins.
 */
package jigsaw.puzzlegames.toystory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    /**
     * These are the default preferences the game reads at start, under CurrentLevel, HighLevel,
     * isSound and the per-grid LEVEL_n_SCORE keys.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Launches the game on a stored level; the window manager then shows it, so its clock can run. */
    private static Jigsaw launch(int level, int highLevel, boolean sound) {
        // commit writes at once, so onCreate already sees these values.
        prefs().edit().putInt("CurrentLevel", level).putInt("HighLevel", highLevel)
                .putBoolean("isSound", sound).commit();
        Jigsaw game = Robolectric.buildActivity(Jigsaw.class).setup().get();
        game.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Idling for zero time runs the messages already queued without moving the clock.
        idle(Duration.ZERO);
        return game;
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static String text(Jigsaw game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private static int pieces(Jigsaw game) {
        return ((RelativeLayout) game.findViewById(R.id.MovePanel)).getChildCount();
    }

    private static RelativeLayout.LayoutParams at(View piece) {
        return (RelativeLayout.LayoutParams) piece.getLayoutParams();
    }

    /** Drags a piece by a finger so that its top-left corner lands near (left, top). */
    private static void drag(View piece, int left, int top) {
        // The finger lands 10 px inside the piece and moves by the target offset plus 20 right and
        // 20 up. The game must therefore settle a drop that is off the exact corner onto the
        // intended cell. Moving from (0, 0) to (106, 0) goes from (10, 10) to (136, −10). All
        // three events share one time.
        float x = 10 + at(piece).leftMargin, y = 10 + at(piece).topMargin;
        float toX = x + left - at(piece).leftMargin + 20, toY = y + top - at(piece).topMargin - 20;
        long t = SystemClock.uptimeMillis();
        piece.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        piece.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, toY, 0));
        piece.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Drags pieces home one by one (a piece's id less 1000 is its home key); returns the moves. */
    private static int solve(Jigsaw game, int cols, Duration afterFirstMove) {
        RelativeLayout panel = game.findViewById(R.id.MovePanel);
        // The board is 318 px across, split into cols equal cells with integer division: 3 columns
        // give 106 px and 4 give 79.
        int size = 318 / cols, moves = 0;
        for (int key = 0; key < cols * cols; key++) {
            View piece = panel.findViewById(1000 + key);
            // For key 5 on a 3-column board, the home cell is left 2 × 106 = 212 and top 1 × 106 =
            // 106.
            int left = key % cols * size, top = key / cols * size;
            // Pieces already home are skipped. A swap moves only the piece in the target cell,
            // which is not home because a lower key would sit in its own cell, so pieces placed
            // earlier never move again.
            if (at(piece).leftMargin != left || at(piece).topMargin != top) {
                drag(piece, left, top);
                // The clock starts with the first move, so time is spent right after it to fix the
                // elapsed seconds the solve reports.
                if (++moves == 1) idle(afterFirstMove);
            }
        }
        return moves;
    }

    @Test
    public void draggingAPieceOntoAnotherSwapsThemAndStartsTheClock() {
        // Finds the pieces sitting in the first two cells of the top row.
        Jigsaw game = launch(1, 0, true);
        RelativeLayout panel = game.findViewById(R.id.MovePanel);
        View first = null, second = null;
        for (int i = 0; i < panel.getChildCount(); i++) {
            View piece = panel.getChildAt(i);
            if (at(piece).topMargin == 0 && at(piece).leftMargin == 0) first = piece;
            if (at(piece).topMargin == 0 && at(piece).leftMargin == 106) second = piece;
        }
        // Five seconds pass with no move and the display still reads 00:00. After the first move
        // it reads 00:05, so those seconds count but show only once play starts.
        idle(Duration.ofSeconds(5));
        assertEquals("00:00", text(game, R.id.time));

        // Dropping first onto second's cell swaps the two: first moves to left 106 and second
        // takes left 0.
        drag(first, 106, 0);
        assertEquals(106, at(first).leftMargin);
        assertEquals(0, at(first).topMargin);
        assertEquals(0, at(second).leftMargin);
        assertEquals("1", text(game, R.id.text_moves));
        assertEquals("00:05", text(game, R.id.time));
        // Another 2.5 s makes 7.5 s, which shows as whole seconds, 00:07.
        idle(Duration.ofMillis(2500));
        assertEquals("00:07", text(game, R.id.time));
    }

    @Test
    public void solvingUnlocksTheNextLevelAndShowsANewBestScore() {
        Jigsaw game = launch(1, 0, false);
        // One peek is used so that its cost shows in the score.
        game.findViewById(R.id.peek).performClick();
        // 4.5 s after the first move becomes 4 s on the clock.
        int moves = solve(game, 3, Duration.ofMillis(4500));
        assertEquals(View.GONE, game.findViewById(R.id.ad_panal).getVisibility());
        assertEquals(1, prefs().getInt("HighLevel", 0));
        assertEquals(80, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The expected score takes 2 for each of the 4 seconds, 50 for the one peek and 5 per
        // move; 6 moves would give 1000 − 8 − 50 − 30 = 912.
        int score = 1000 - 2 * 4 - 50 - 5 * moves;
        assertEquals(score, prefs().getInt("LEVEL_1_SCORE", 0));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertEquals("Level: 3X3\nMoves: " + moves + "\nTime: 4\nScore: " + score, message);

        // The clock stopped with the puzzle, and the solved board takes no more moves.
        idle(Duration.ofSeconds(3));
        // timeCount stays at 4 after three more seconds.
        assertEquals(4, (int) ReflectionHelpers.getField(game, "timeCount"));
        // A drag on the solved board must leave the move count as it was.
        drag(((RelativeLayout) game.findViewById(R.id.MovePanel)).getChildAt(0), 0, 0);
        assertEquals(String.valueOf(moves), text(game, R.id.text_moves));

        // Next is allowed now because solving raised HighLevel from 0 to 1.
        game.findViewById(R.id.btn_next).performClick();
        assertEquals("2", text(game, R.id.text_level));
    }

    @Test
    public void aScoreBelowTheBestForTheGridSizeIsNeitherStoredNorShown() {
        // Levels 21 and up use a 4 × 4 grid and share LEVEL_2_SCORE. At least one move costs 5, so
        // no score can reach 999.
        prefs().edit().putInt("LEVEL_2_SCORE", 999).commit();
        Jigsaw game = launch(21, 20, true);
        solve(game, 4, Duration.ZERO);
        // The level still unlocks even though the score is not stored.
        assertEquals(21, prefs().getInt("HighLevel", 0));
        assertEquals(999, prefs().getInt("LEVEL_2_SCORE", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void levelsWrapAroundAndChangeGridSizeByRange() {
        // With HighLevel 130 every level is open, so next and previous are never refused.
        Jigsaw game = launch(1, 130, true);
        View piece = ((RelativeLayout) game.findViewById(R.id.MovePanel)).findViewById(1000);
        // Moves piece 1000 to a different cell of the top row so that this level's clock has
        // started before leaving it.
        drag(piece, at(piece).leftMargin == 0 ? 106 : 0, 0);
        // Previous from level 1 wraps round to level 130.
        game.findViewById(R.id.previous).performClick();
        assertEquals("130", text(game, R.id.text_level));
        // A level left after a move stops its clock; the new one waits for its first move.
        idle(Duration.ofSeconds(5));
        assertEquals("00:00", text(game, R.id.time));
        // 36 pieces is a 6 × 6 grid.
        assertEquals(36, pieces(game));
        game.findViewById(R.id.next).performClick();
        assertEquals("1", text(game, R.id.text_level));
        // Indexed by level, so slot 0 stays unused. The asserts below check each side of every
        // grid-size boundary: 20 to 21, 50 to 51 and 90 to 91.
        int[] sizes = new int[131];
        for (int level = 1; level <= 130; level++) {
            assertEquals(String.valueOf(level), text(game, R.id.text_level));
            sizes[level] = pieces(game);
            game.findViewById(R.id.next).performClick();
        }
        assertEquals(9, sizes[20]);
        assertEquals(16, sizes[21]);
        assertEquals(16, sizes[50]);
        assertEquals(25, sizes[51]);
        assertEquals(25, sizes[90]);
        assertEquals(36, sizes[91]);
        assertEquals("1", text(game, R.id.text_level));
    }

    @Test
    public void aLevelPastTheHighestSolvedPlusOneIsRefused() {
        // Level 6 is already one past the highest solved, 5, so next is refused with a toast while
        // previous still works.
        Jigsaw game = launch(6, 5, true);
        game.findViewById(R.id.next).performClick();
        assertEquals("6", text(game, R.id.text_level));
        assertEquals(game.getText(R.string.finish_level), ShadowToast.getTextOfLatestToast());
        game.findViewById(R.id.previous).performClick();
        assertEquals("5", text(game, R.id.text_level));
    }

    @Test
    public void soundsLoadAtStartAndPlayOnlyWhileSoundIsOn() {
        Jigsaw game = launch(1, 0, true);
        Object manager = ReflectionHelpers.getField(game, "soundPool");
        // The game's sound manager keeps a map of loaded sound handles; 10 are loaded at start.
        Map<Integer, Integer> loaded = ReflectionHelpers.getField(manager, "handles");
        assertEquals(10, loaded.size());
        SoundPool pool = ReflectionHelpers.getField(manager, "soundPool");
        // appear and start are played as the game launches.
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.appear));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.start));
        solve(game, 3, Duration.ZERO);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.puzzleswap));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.win1));
        SoundPoolManager looping = new SoundPoolManager(game);
        // With the loop flag set, playback uses loop −1, which is SoundPool's value for repeating
        // forever.
        looping.addSound(R.raw.start, true);
        looping.startSound();
        looping.playSound(R.raw.start);
        pool = ReflectionHelpers.getField(looping, "soundPool");
        assertEquals(-1, shadowOf(pool).getResourcePlaybacks(R.raw.start).get(0).loop);

        // A second game launched with sound off plays nothing, even on a swap, and vibrates for 30
        // ms rather than the 80 ms of a win.
        Jigsaw quiet = launch(1, 0, false);
        pool = ReflectionHelpers.getField(ReflectionHelpers.getField(quiet, "soundPool"), "soundPool");
        View piece = ((RelativeLayout) quiet.findViewById(R.id.MovePanel)).findViewById(1000);
        drag(piece, at(piece).leftMargin == 0 ? 106 : 0, 0);
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.appear));
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.puzzleswap));
        assertEquals(30, shadowOf((Vibrator) quiet.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
