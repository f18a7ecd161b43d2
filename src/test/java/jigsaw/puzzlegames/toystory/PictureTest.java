/*
 * Robolectric tests for the picture buttons: save, set as wallpaper and mail. Save and mail write
 * through the same JigsawPuzzle folder, and the files are decoded on the JVM with ImageIO so their
 * format and size are checked apart from Android's own decoder. The wallpaper runs only after a
 * confirm dialog, and its success toast arrives later, so that test polls the main looper. The
 * last test blocks the folder with a plain file to drive the mail failure path.
 */
package jigsaw.puzzlegames.toystory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {

    /**
     * This is the same path that MyUtils.saveFile builds.
     */
    private static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "JigsawPuzzle");
    }

    /** Reads a written file back: it must be a JPEG of the level's 32 x 32 placeholder picture. */
    private static void assertJpegOfThePicture(File file) throws IOException {
        // Takes the first JPEG reader on the JVM. read(0) decodes the whole image, so a file that
        // is not a valid JPEG fails there before the size checks.
        ImageReader jpeg = ImageIO.getImageReadersByFormatName("jpeg").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            jpeg.setInput(in);
            assertEquals(32, jpeg.read(0).getWidth());
            assertEquals(32, jpeg.getHeight(0));
        }
    }

    @Test
    public void saveWritesThePictureAsADatedJpeg() throws IOException {
        Jigsaw game = Robolectric.buildActivity(Jigsaw.class).setup().get();
        game.findViewById(R.id.btn_save).performClick();
        // listFiles gives null when the folder was never made, so a save that wrote nothing fails
        // here with an exception.
        File[] saved = folder().listFiles();
        assertEquals(1, saved.length);
        // The name has the form of a date and time with hyphens in the time, for example
        // "2000-01-02 03-04-05.jpg". The actual name is the failure message.
        assertTrue(saved[0].getName(), saved[0].getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.jpg"));
        assertJpegOfThePicture(saved[0]);
        // The toast appends a fixed "/sdcard/JigsawPuzzle/", not the storage path that Environment
        // reports.
        assertEquals(game.getText(R.string.save_success) + "/sdcard/JigsawPuzzle/", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wallpaperIsSetOnlyAfterConfirmingAndFillsTheLongerScreenSide() throws InterruptedException {
        Jigsaw game = Robolectric.buildActivity(Jigsaw.class).setup().get();
        WallpaperManager wallpapers = WallpaperManager.getInstance(game);
        game.findViewById(R.id.btn_set).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getText(R.string.set_confirm), shadowOf(confirm).getMessage());
        // Cancelling and then idling the looper must leave no system wallpaper bitmap behind.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM));

        game.findViewById(R.id.btn_set).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The success toast does not appear during the click, so this polls up to 200 × 25 ms = 5
        // s, idling the main looper each round so posted work can show it.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(game.getText(R.string.set_success), ShadowToast.getTextOfLatestToast());
        Bitmap wallpaper = shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // The wallpaper is expected to be a square of the longer display side; a 320 × 480 screen
        // would give 480 × 480.
        int screen = Math.max(game.getResources().getDisplayMetrics().widthPixels,
                game.getResources().getDisplayMetrics().heightPixels);
        assertEquals(screen, wallpaper.getHeight());
        assertEquals(screen, wallpaper.getWidth());
    }

    @Test
    public void mailSavesThePictureAndOffersToSendIt() throws IOException {
        Jigsaw game = Robolectric.buildActivity(Jigsaw.class).setup().get();
        game.findViewById(R.id.btn_mail).performClick();
        // Mailing first writes a fixed picture.jpg into the same folder, and only then asks to
        // send it.
        assertJpegOfThePicture(new File(folder(), "picture.jpg"));
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(game.getText(R.string.choose_email), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        // The chooser wraps an ACTION_SEND whose subject is the app name.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(game.getText(R.string.app_name), send.getCharSequenceExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void mailReportsAPictureThatCannotBeSavedAndSendsNothing() throws IOException {
        // A plain file at the folder's path makes saveFile fail. exists() is true, so mkdirs is
        // skipped, and opening a file inside a non-directory throws. The game shows send_mail_fail
        // and starts no chooser.
        folder().getParentFile().mkdirs();
        assertTrue(folder().createNewFile());
        Jigsaw game = Robolectric.buildActivity(Jigsaw.class).setup().get();
        game.findViewById(R.id.btn_mail).performClick();
        assertEquals(game.getText(R.string.send_mail_fail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
