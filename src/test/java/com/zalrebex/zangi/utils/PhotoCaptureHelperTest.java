/*
 * Starts a capture through the helper on a plain Robolectric activity, then reads the recorded
 * intents in order. First comes the camera intent with request code 11, checked for its output Uri
 * and for the path the helper's companion keeps. Then comes the crop intent, started with request
 * code 12 for that same file.
 */
package com.zalrebex.zangi.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera is asked to write the photo where the helper says it is; that photo then goes to the
 * square crop screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoCaptureHelperTest {

    @Test
    public void takenPhotoIsWhereTheCameraWritesAndGoesToASquareCrop() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String dir = Environment.getExternalStorageDirectory() + "/avatars";
        new PhotoCaptureHelper(activity).takePhoto(11, dir, "avatar");

        // Each call consumes the oldest recorded start-for-result, so the second call below gets
        // the crop intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11, started.requestCode);
        Intent camera = started.intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Only the Uri's last segment is compared, so the check holds whatever scheme or authority
        // the Uri carries; the full path is checked through the helper instead.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        String path = PhotoCaptureHelper.Companion.getCurrentPhotoPath();
        assertEquals(new File(dir, "avatar.png").getAbsolutePath(), path);
        assertEquals("avatar.png", output.getLastPathSegment());

        PhotoCaptureHelper.Companion.startCrop(Uri.fromFile(new File(path)), 12, activity);
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(12, started.requestCode);
        Intent crop = started.intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(path)), crop.getData());
        // Both aspect extras must be 1; the default 0 makes a missing extra fail.
        assertEquals(1, crop.getIntExtra("aspect_x", 0));
        assertEquals(1, crop.getIntExtra("aspect_y", 0));
    }
}
