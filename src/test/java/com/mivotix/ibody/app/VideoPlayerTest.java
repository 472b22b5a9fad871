/*
 * Tests that a leg exercise's play button hands the player screen the video name, and that the
 * screen then picks its source. With no expansion file it streams the video from a web address.
 * Once a zip is in the OBB folder, it plays a content URI that serves the zipped bytes. The lite
 * test checks that a card whose video lite doesn't allow starts nothing and shows an alert, while
 * an allowed card still starts the player. play returns the intent a tap produced and played
 * builds VideoPlayer from it, so each test chains them after StartApp.start.
 */
package com.mivotix.ibody.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.mivotix.ibody.app.DoItRight.DoitsSubActivity;
import com.mivotix.ibody.app.DoItRight.DoitsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** An exercise video played from the expansion file; lite plays only the videos it allows. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * Bytes stored in the zip entry and read back through the content URI; they only have to
     * match, so they need not be a real video.
     */
    private static final byte[] VIDEO = "not really an mp4".getBytes(StandardCharsets.UTF_8);

    /** The expansion file as the store puts it in the app's OBB folder: a zip of the videos. */
    private static void putExpansionFile() throws Exception {
        // Robolectric gets an external storage directory before the app's OBB folder is asked for.
        ShadowEnvironment.addExternalDir("ext");
        Application app = RuntimeEnvironment.getApplication();
        // The file name is main.<Global.expMainFileNumber>.<package name>.obb, the one name under
        // which the player found the zip in the test below.
        File obb = new File(app.getObbDir(), "main." + Global.expMainFileNumber + "." + app.getPackageName() + ".obb");
        // The OBB folder may not exist yet, and FileOutputStream cannot create missing parent
        // folders.
        obb.getParentFile().mkdirs();
        // Closing the stream writes the zip's central directory; an unclosed file would not read
        // back as a zip.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            // The entry name equals the VIDEO_NAME extra and the last segment of both URIs
            // asserted below.
            zip.putNextEntry(new ZipEntry("NW_Kniebeuge.mp4"));
            zip.write(VIDEO);
        }
    }

    /** Taps the play button of one card of the leg exercises; the player screen it starts, if any. */
    private static Intent play(int card) {
        DoitsSubActivity legs = DoitsTest.open("Übungen", "Beinmuskulatur");
        ((ViewGroup) DoitsTest.cards(legs).get(card).getChildAt(2)).getChildAt(2).performClick();
        // Returns null when the tap started no activity, which the lite test relies on.
        return shadowOf(legs).getNextStartedActivity();
    }

    /**
     * setup() runs the activity through create, start and resume, so the VideoView already holds
     * its URI and play state when the shadow is read.
     */
    private static ShadowVideoView played(Intent player) {
        VideoPlayer screen = Robolectric.buildActivity(VideoPlayer.class, player).setup().get();
        return shadowOf((VideoView) screen.findViewById(R.id.myvideoview));
    }

    @Test
    public void videoFromTheExpansionFileOrElseStreamed() throws Exception {
        StartApp.start();
        Intent player = play(2); // Kniebeugen
        assertEquals("NW_Kniebeuge.mp4", player.getStringExtra("VIDEO_NAME"));
        // Without an expansion file the player streams from a fixed base address followed by the
        // video name.
        assertEquals("https://vendor.example/powrx/nw/NW_Kniebeuge.mp4", played(player).getVideoURIString());

        // A new tap and a new player are needed after the file appears, because the first player
        // had already chosen the streaming URI.
        putExpansionFile();
        ShadowVideoView video = played(play(2));
        assertEquals("content://com.attrac.nordicwalking.EHZipUriProvider/NW_Kniebeuge.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Reading the URI through the content resolver shows the provider returns the zip entry's
        // bytes, not just a name.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(video.getVideoURIString()))) {
            assertArrayEquals(VIDEO, in.readAllBytes());
        }
    }

    @Test
    public void liteRefusesTheVideosOfTheFullVersion() {
        StartApp.start();
        // Card 3 holds a full-version video, so no player starts and an alert carries the lite
        // message instead.
        assertNull(play(3)); // Kräftigung der Beine
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.VideoInLiteVersionNotAvailable),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Card 2 still starts a player after the refusal, so lite refuses single videos, not all
        // of them.
        assertTrue(play(2) != null);
    }
}
