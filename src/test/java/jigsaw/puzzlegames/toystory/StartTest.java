package jigsaw.puzzlegames.toystory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshStartShowsLevelOneWithNineShuffledPieces() {
        Jigsaw game = Robolectric.buildActivity(Jigsaw.class).setup().get();
        assertEquals("1", ((TextView) game.findViewById(R.id.text_level)).getText().toString());
        assertEquals("0", ((TextView) game.findViewById(R.id.text_moves)).getText().toString());
        RelativeLayout panel = game.findViewById(R.id.MovePanel);
        assertEquals(9, panel.getChildCount());
        View splash = game.findViewById(R.id.splashscreen);
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, splash.getVisibility());
    }
}
