/*
 * Robolectric tests for the game's dialogs and menu: the peek dialog and its three-use limit, the
 * Menu activity and its four results, and the back-key exit dialog that promotes another game. A
 * Menu is opened from the game, driven by a click, touch or key, and its result is fed back to the
 * game, which then shows a dialog, starts a VIEW intent or does nothing. ShadowAlertDialog's
 * latest dialog and the shadow's queue of started intents are shared state across steps. They are
 * reset or consumed between phases so that a null really means nothing new happened.
 */
package jigsaw.puzzlegames.toystory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    /**
     * Expected data of the VIEW intent that every "more apps" path starts, whether it comes from
     * the menu, the about dialog or the exit dialog.
     */
    private static final String MORE_APPS = "market://search?q=pub:\"Sample Studio\"";

    /**
     * A lone ACTION_DOWN at (5, 5) with equal down and event times is enough for handlers that
     * react to any touch.
     */
    private static MotionEvent touch() {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0);
    }

    /**
     * The drawable's shadow remembers the resource it was inflated from. The sound toggle is read
     * by its background and the other images by their source drawable.
     */
    private static int resourceOf(ImageView view, boolean background) {
        return shadowOf(background ? view.getBackground() : view.getDrawable()).getCreatedFromResId();
    }

    /**
     * AlertDialog sends its button listener through a handler message, so the main looper is idled
     * before the caller checks what the listener did.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call checks a new start, and a
     * VIEW action is required before the URI is returned.
     */
    private static String viewed(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        return next.getDataString();
    }

    @Test
    public void peekShowsTheWholePictureThreeTimesAndATouchClosesIt() {
        Jigsaw game = Robolectric.buildActivity(Jigsaw.class).setup().get();
        // Each of the three allowed peeks shows "n / 3" and level 1's picture. Each closes when
        // the dialog's root layout, the count's parent, is touched.
        for (int n = 1; n <= 3; n++) {
            game.findViewById(R.id.peek).performClick();
            AlertDialog peek = ShadowAlertDialog.getLatestAlertDialog();
            TextView count = peek.findViewById(R.id.peek_count);
            assertEquals(n + " / 3", count.getText().toString());
            assertEquals(R.drawable.image_0001, resourceOf(peek.findViewById(R.id.peek), false));
            ((View) count.getParent()).dispatchTouchEvent(touch());
            assertFalse(peek.isShowing());
        }
        // Clearing the latest dialog lets the null check prove that the fourth peek opened nothing
        // and only showed the no_more_peek toast.
        ShadowAlertDialog.reset();
        game.findViewById(R.id.peek).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(game.getText(R.string.no_more_peek), ShadowToast.getTextOfLatestToast());
    }

    /** Opens Menu as the game does, picks with the given action and hands the result back. */
    private static Menu menu(Jigsaw game, boolean byKey) {
        // Both the menu key and the menu button must lead to the same startActivityForResult call
        // with request code 1.
        if (byKey) game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        else game.findViewById(R.id.menu).performClick();
        Intent request = shadowOf(game).getNextStartedActivity();
        assertEquals(Menu.class.getName(), request.getComponent().getClassName());
        assertEquals(1, shadowOf(game).getNextStartedActivityForResult().requestCode);
        // Menu is built from the very intent the game sent, so it starts with whatever that
        // request carries.
        return Robolectric.buildActivity(Menu.class, request).setup().get();
    }

    /**
     * Runs the action inside Menu, requires Menu to finish with RESULT_OK, and hands the result to
     * the game as an activity result. It returns menu_position, which is 0 when the extra is
     * missing, a value no test expects.
     */
    private static int choose(Jigsaw game, Menu menu, Runnable action) {
        action.run();
        assertTrue(menu.isFinishing());
        Intent result = shadowOf(menu).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        shadowOf(game).receiveResult(new Intent(game, Menu.class), Activity.RESULT_OK, result);
        return result.getIntExtra("menu_position", 0);
    }

    @Test
    public void menuSwitchesSoundAndOpensAboutAndMoreApps() {
        Jigsaw game = Robolectric.buildActivity(Jigsaw.class).setup().get();

        Menu menu = menu(game, false);
        ImageView sound = menu.findViewById(R.id.menu_sound);
        assertEquals(R.drawable.sound_on, resourceOf(sound, true));
        // Position 2 toggles sound, which turns both the static flag and the stored isSound
        // preference off.
        assertEquals(2, choose(game, menu, sound::performClick));
        assertFalse(Jigsaw.isSound());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(game).getBoolean("isSound", true));

        // Reopened by the menu key, the toggle now shows sound_off, so the menu reflects the
        // switch just made.
        menu = menu(game, true);
        assertEquals(R.drawable.sound_off, resourceOf(menu.findViewById(R.id.menu_sound), true));
        // Position 1 shows the about dialog. Its negative button leads to the store search.
        assertEquals(1, choose(game, menu, menu.findViewById(R.id.about)::performClick));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getText(R.string.about_message), shadowOf(about).getMessage());
        press(about, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(MORE_APPS, viewed(game));

        menu = menu(game, false);
        // Position 3 starts the store search at once, with no dialog.
        assertEquals(3, choose(game, menu, menu.findViewById(R.id.more_app)::performClick));
        assertEquals(MORE_APPS, viewed(game));

        // Reset so the null check further down covers only the two dismissals that follow.
        ShadowAlertDialog.reset();
        Menu touched = menu(game, false);
        // A touch on the Menu activity and a menu key pressed inside it both return position 4.
        // The game answers that with no dialog and no started activity, and sound stays off.
        assertEquals(4, choose(game, touched, () -> touched.onTouchEvent(touch())));
        Menu keyed = menu(game, false);
        assertEquals(4, choose(game, keyed,
                () -> keyed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(game).getNextStartedActivity());
        assertFalse(Jigsaw.isSound());
    }

    @Test
    public void backShowsOneRecommendedGameWithQuitInstallAndMoreApps() {
        Jigsaw game = Robolectric.buildActivity(Jigsaw.class).setup().get();
        // The promoted game is chosen inside the game object, so its private promote field is read
        // to learn which one the dialog should show.
        Promote promote = ReflectionHelpers.getField(game, "promote");

        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // Read after the back key, so the comparison uses the game current when the dialog was
        // built.
        Promote.Game shown = promote.currentGame;
        assertEquals(shown.gameTitle, ((TextView) exit.findViewById(R.id.promo_title)).getText());
        assertEquals(shown.gameContent, ((TextView) exit.findViewById(R.id.promo_content)).getText());
        assertEquals(shown.gameIcon, resourceOf(exit.findViewById(R.id.promo_icon), false));
        assertEquals(shown.gamePreview1, resourceOf(exit.findViewById(R.id.promo_image1), false));
        assertEquals(shown.gamePreview2, resourceOf(exit.findViewById(R.id.promo_image2), false));
        // The neutral button opens the promoted game's own URI.
        press(exit, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(shown.gameUri, viewed(game));

        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The negative button opens more apps and leaves the game running.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(MORE_APPS, viewed(game));
        assertFalse(game.isFinishing());

        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Only the positive button finishes the activity.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
    }
}
