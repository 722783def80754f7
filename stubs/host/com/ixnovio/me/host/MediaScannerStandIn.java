// Stands in for the phone's media scanner: under Robolectric MediaScannerConnection.scanFile only records the path and
// never calls back. This shadow files each scanned file in the media store (Robolectric's own FakeMediaProvider,
// authority "media", as a new content://media/external/images/media/<id> item holding the file's bytes) and calls the
// callback with that URI, or with null when the file can't be read, as the scanner does.
// Install with @Config(shadows = MediaScannerStandIn.class), or for every test and the start with
// "shadows=com.ixnovio.me.host.MediaScannerStandIn" in robolectric.properties.
package com.ixnovio.me.host;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;

@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn
{
	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback)
	{
		ContentResolver cr = context.getContentResolver();
		for (int i = 0; i < paths.length; i++)
		{
			File file = new File(paths[i]);
			Uri uri = null;
			try
			{
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
				values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypes != null && mimeTypes[i] != null ? mimeTypes[i] : URLConnection.guessContentTypeFromName(file.getName()));
				byte[] data = Files.readAllBytes(file.toPath());
				// Every file goes into the images table whatever its type; the real scanner files
				// each by its type.
				uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				OutputStream out = cr.openOutputStream(uri);
				out.write(data);
				out.close();
			}
			catch (Exception e)
			{
				uri = null;
			}
			if (callback != null)
				callback.onScanCompleted(paths[i], uri);
		}
	}
}
