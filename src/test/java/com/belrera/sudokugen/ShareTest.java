/*
 * Checks the three share buttons end to end: each opens a chooser around an ACTION_SEND intent
 * carrying the store link, the test plays the user picking an app, and the app's receiver reports
 * that choice as an analytics event. For the generator and solver the intent also carries a JPEG
 * of the grid through the app's FileProvider, and the written file is checked for being closed and
 * for matching the grid's size.
 */
package com.belrera.sudokugen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Sharing a grid's picture and the store link, and the chosen app's report. */
public class ShareTest extends AppTest {
    /**
     * Every shared intent must carry this link as its text.
     */
    private static final String LINK = "https://play.google.com/store/apps/details?id=com.belrera.sudokugen";

    /** The shared intent inside the chooser, after the user picks an app in it. */
    private Intent chooseApp(String appPackage) throws Exception {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries an IntentSender for the result; sending it with
        // EXTRA_CHOSEN_COMPONENT filled in is how the platform reports which app the user picked.
        IntentSender report = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        Intent chosen = new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName(appPackage, appPackage + ".Share"));
        report.sendIntent(activity, 0, chosen, null, null);
        // Robolectric queues the broadcast; the system hands it to the manifest's receiver.
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        // Fails with NameNotFoundException unless the receiver is declared in the manifest.
        activity.getPackageManager().getReceiverInfo(broadcast.getComponent(), 0);
        // The receiver is built by class name and called directly, as the system would on
        // delivery.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(broadcast.getComponent().getClassName()).newInstance();
        receiver.onReceive(activity, broadcast);
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(LINK, shared.getStringExtra(Intent.EXTRA_TEXT));
        return shared;
    }

    private void assertSharesGridPicture(int shareButton, int gridId, String appPackage) throws Exception {
        click(shareButton);
        Intent shared = chooseApp(appPackage);
        assertEquals("image/*", shared.getType());
        // Without the read grant the chosen app could not open the content URI.
        assertTrue((shared.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.belrera.sudokugen.fileprovider/images/Sudoku.jpg", stream.toString());
        File image = new File(activity.getCacheDir(), "images/Sudoku.jpg");
        // The picture's file is closed once written.
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(image.getCanonicalPath(), descriptor.getCanonicalPath());
        }
        byte[] jpeg = Files.readAllBytes(image.toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        View grid = view(gridId);
        // The picture must match the grid view's size, so it is the whole grid at full scale.
        assertEquals(grid.getWidth(), picture.getWidth());
        assertEquals(grid.getHeight(), picture.getHeight());
        assertTrue(events().contains("sudoku_shared Bundle[{app_package=" + appPackage + "}]"));
    }

    @Test
    public void shareOnGeneratorAndSolverSendsTheGridPictureAndLink() throws Exception {
        start();
        // Two different packages show that the event names the app chosen for each share.
        assertSharesGridPicture(R.id.generatorShareButton, R.id.generatorGridView, "com.example.mail");
        click(R.id.mainViewSolverTabButton);
        assertSharesGridPicture(R.id.solverShareButton, R.id.solverGridView, "com.example.chat");
    }

    @Test
    public void mainShareButtonSendsTheStoreLinkAlone() throws Exception {
        start();
        click(R.id.mainViewShareButton);
        Intent shared = chooseApp("com.example.chat");
        assertEquals("text/plain", shared.getType());
        // The main button shares text alone, with no picture stream.
        assertNull(shared.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(events().contains("play_store_link_shared Bundle[{app_package=com.example.chat}]"));
    }
}
