package com.ixnovio.me.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The media scanner stand-in as the app uses it (MainActivity's widget image): the callback gets a content URI
 * that opens the scanned file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class)
public class MediaScannerStandInTest
{
	@Test
	public void ScannedFileOpensThroughItsContentUri() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(context.getFilesDir(), "widget.png");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		final List<Uri> uris = new ArrayList<Uri>();
		MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener() {
			public void onScanCompleted(String path, Uri uri) {
				uris.add(uri);
			}
		};

		MediaScannerConnection.scanFile(context, new String[] { file.getPath() }, null, listener);
		Files.write(file.toPath(), new byte[] { 4, 5 });
		MediaScannerConnection.scanFile(context, new String[] { file.getPath(), file.getPath() + ".missing" }, null, listener);

		assertEquals(3, uris.size());
		assertTrue(uris.get(1).toString(), uris.get(1).toString().startsWith("content://media/external/images/media/"));
		assertNull(uris.get(2));
		assertEquals("image/png", context.getContentResolver().getType(uris.get(1)));
		InputStream in = context.getContentResolver().openInputStream(uris.get(0));
		assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
		in.close();
		in = context.getContentResolver().openInputStream(uris.get(1));
		assertArrayEquals(new byte[] { 4, 5 }, in.readAllBytes());
		in.close();
	}
}
