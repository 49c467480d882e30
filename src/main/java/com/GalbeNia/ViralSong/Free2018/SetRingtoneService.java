package com.GalbeNia.ViralSong.Free2018;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the public ringtone, notification or alarm folder, registers it in the media
 * store and makes it the default sound of that type. Reports RINGTONE_SET or ERROR by local
 * broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.GalbeNia.ViralSong.Free2018.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "ERROR";

        try {
            File dir = Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES);
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            dir.mkdirs();

            InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : item.isCacheable() ? new URL(item.uri).openStream()
                : getContentResolver().openInputStream(Uri.parse(item.uri));
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            finally {
                in.close();
                out.close();
            }

            String path = file.getAbsolutePath();
            String mimeType = URLConnection.guessContentTypeFromName(path);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            // A file copied before keeps one media store entry.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            Uri sound = getContentResolver().insert(table, values);

            if (sound != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                result = PREFIX + "RINGTONE_SET";
            }
        }
        catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", "cannot set " + (item != null ? item.uri : null), e);
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
