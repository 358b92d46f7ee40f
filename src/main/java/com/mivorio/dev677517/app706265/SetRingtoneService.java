package com.mivorio.dev677517.app706265;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset of the playlist's folder, a file on a server, or a local file) to the
 * shared folder of its sound kind, adds it to the media store and makes it the default ringtone,
 * notification or alarm sound. The result goes back to the page as a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev677517.app706265.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev677517.app706265.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.mivorio.dev677517.app706265.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		String action = "com.mivorio.dev677517.app706265.SetRingtoneService.ERROR";
		try {
			File file = copyTrack(item, folder, type);
			Uri uri = addToMediaStore(file, item.title, type);
			if (null != uri) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = "com.mivorio.dev677517.app706265.SetRingtoneService.RINGTONE_SET";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		final Intent result = new Intent();
		result.setAction(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	/**
	 * Copies the track into the shared folder of the sound kind, under the track's file name: an
	 * asset from the playlist's folder, a URL from its server, a path from the local file.
	 */
	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
		String directory;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		File file = new File(dir, new File(item.url).getName());

		InputStream in;
		if (item.isAsset()) {
			in = getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
		} else if (item.url.contains("://")) {
			in = new URL(item.url).openStream();
		} else {
			in = new FileInputStream(item.url);
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}

	/**
	 * Adds the copied file to the media store as a sound of the given kind.
	 * @return	The new entry's content URI, null if the media store refused it
	 */
	private Uri addToMediaStore(File file, String title, int type) {
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}
}
