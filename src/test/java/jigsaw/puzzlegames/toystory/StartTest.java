/*
 * Startup tests. A fresh start shows level 1 with the nine pieces of a 3 × 3 grid and a splash
 * screen that is gone after 3 s of looper time. The level on screen is saved when the activity
 * stops and shown again at the next start, but never more than one past HighLevel.
 */
package jigsaw.puzzlegames.toystory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static String text(Jigsaw game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    @Test
    public void freshStartShowsLevelOneWithNineShuffledPieces() {
        Jigsaw game = Robolectric.buildActivity(Jigsaw.class).setup().get();
        RelativeLayout panel = game.findViewById(R.id.MovePanel);
        // Prints a summary line to the test output and asserts nothing.
        System.out.println("Jigsaw shows level " + text(game, R.id.text_level) + ", moves "
                + text(game, R.id.text_moves) + ", " + panel.getChildCount() + " pieces");
        assertEquals("1", text(game, R.id.text_level));
        assertEquals("0", text(game, R.id.text_moves));
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < panel.getChildCount(); i++) ids.add(panel.getChildAt(i).getId());
        // Ids 1000 to 1008 each appear once, so the shuffle reorders the pieces without losing or
        // doubling any.
        assertEquals(Set.of(1000, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008), ids);
        View splash = game.findViewById(R.id.splashscreen);
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void theLevelLeftIsTheLevelShownAtTheNextStart() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("CurrentLevel", 7).putInt("HighLevel", 6).commit();
        ActivityController<Jigsaw> controller = Robolectric.buildActivity(Jigsaw.class).setup();
        assertEquals("7", text(controller.get(), R.id.text_level));
        controller.get().findViewById(R.id.previous).performClick();
        // The level is written when the activity pauses and stops, so CurrentLevel then holds 6,
        // the level left, and not the 7 stored before.
        controller.pause().stop();
        assertEquals(6, prefs.getInt("CurrentLevel", 0));
        assertEquals("6", text(Robolectric.buildActivity(Jigsaw.class).setup().get(), R.id.text_level));

        // A stored level 9 with HighLevel 3 opens at 4, one past the highest solved.
        prefs.edit().putInt("CurrentLevel", 9).putInt("HighLevel", 3).commit();
        assertEquals("4", text(Robolectric.buildActivity(Jigsaw.class).setup().get(), R.id.text_level));
    }
}
