/*
 * Tests the photo picker plugin under Robolectric. MainActivity's static calls start
 * PhotoControlActivity, which asks for a picture with ACTION_PICK, and the result is sent to the
 * named Unity object and method. A Gallery provider registered for MediaStore resolves picked URIs
 * to a file path. Other tests cover moving a saved image into external storage, where it is
 * scanned, and the storage queries.
 */
package dorrilor.photopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import hosts.Gallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        // URIs under MediaStore's authority resolve to the path "/sdcard/DCIM/cat.png".
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Gallery("/sdcard/DCIM/cat.png"));
    }

    /** The device: starts the picker screen and answers its gallery request. */
    private void browse(int resultCode, Intent result) {
        // Unity receives the result as Canvas.OnPicked(…).
        MainActivity.browseImage("Canvas", "OnPicked");
        Intent request = shadowOf(game.getApplication()).getNextStartedActivity();
        PhotoControlActivity picker = Robolectric.buildActivity(PhotoControlActivity.class, request).setup().get();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the given result to the picker, which must then finish.
        shadowOf(picker).receiveResult(pick, resultCode, result);
        assertTrue(picker.isFinishing());
    }

    private String unity() {
        return ShadowLog.getLogsForTag("Unity").get(0).msg;
    }

    @Test
    public void browseImageSendsThePickedFilePathToUnity() {
        // Image id 1 under the external content URI resolves through the Gallery provider to the
        // file path.
        browse(Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));
        assertEquals("Canvas.OnPicked(/sdcard/DCIM/cat.png)", unity());
    }

    @Test
    public void aCancelledPickTellsUnity() {
        browse(Activity.RESULT_CANCELED, null);
        // A cancelled pick sends a fixed text in place of a path.
        assertEquals("Canvas.OnPicked(Cancelled by user)", unity());
    }

    @Test
    public void saveImageMovesTheFileToExternalStorageAndScansIt() throws Exception {
        File picture = new File(game.getFilesDir(), "shot.png");
        assertTrue(picture.createNewFile());
        MainActivity.saveImage(picture.getPath());
        String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        // The file is moved into a folder under external storage and scanned, and the source file
        // is removed.
        assertTrue(saved, saved.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MysticMessenger/"));
        assertTrue(new File(saved).exists());
        assertFalse(picture.exists());

        // A picture on another filesystem (tmpfs), which a rename can't move.
        File other = File.createTempFile("shot", ".png", new File("/dev/shm"));
        Files.write(other.toPath(), new byte[] {1, 2, 3});
        MainActivity.saveImage(other.getPath());
        assertFalse(other.exists());
        long moved = 0;
        for (String path : ShadowMediaScannerConnection.getSavedPaths()) moved += new File(path).length();
        // The first file was empty and the second held 3 bytes, so a total of 3 over all scanned
        // paths shows that the copied content survived.
        assertEquals(3, moved);
    }

    @Test
    public void storageQueriesAnswerFromTheDevice() {
        assertEquals(game.getFilesDir().getAbsolutePath(), MainActivity.getInternalFilesDir());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(MainActivity.isExternalStorageWritable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(MainActivity.isExternalStorageWritable());
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000, 1000, 1000);
        // Registers 1000 available blocks. At 4096 bytes a block that is 1000 × 4096 / 1048576 =
        // 3.90625, the free space in megabytes.
        assertEquals(1000 * 4096 / 1048576.0, MainActivity.getFreeDiskSpaceSize(true), 1e-9);
    }
}
