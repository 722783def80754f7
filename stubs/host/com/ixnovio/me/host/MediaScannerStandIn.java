// Stands in for the phone's media scanner: under Robolectric MediaScannerConnection.scanFile only records the path and
// never calls back. This shadow files each path in the media store stand-in (MediaStoreStandIn, registered here if
// the test or start has not) and calls the callback with the file's content URI, or null when the file is missing,
// as the scanner does. Install with @Config(shadows = MediaScannerStandIn.class) or robolectric.properties
// "shadows=com.ixnovio.me.host.MediaScannerStandIn".
package com.ixnovio.me.host;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.net.URLConnection;

@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn
{
	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback)
	{
		if (ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == null)
			MediaStoreStandIn.Register();

		for (int i = 0; i < paths.length; i++)
		{
			Uri uri = null;
			if (new File(paths[i]).isFile())
			{
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, paths[i]);
				values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypes != null && mimeTypes[i] != null ? mimeTypes[i] : URLConnection.guessContentTypeFromName(paths[i]));
				uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
			if (callback != null)
				callback.onScanCompleted(paths[i], uri);
		}
	}
}
