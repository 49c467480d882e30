/*
 * Handles one intent at a time on IntentService's worker thread. It reads the track from app
 * assets, a URL or a content uri, inserts a media-store audio row flagged for one of ringtone,
 * notification or alarm, copies the bytes into that row and makes its uri the system default for
 * the type. The result is a single local broadcast per intent: ERROR unless every step succeeded,
 * otherwise RINGTONE_SET.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Registers a track in the media store under the public ringtone, notification or alarm folder,
 * copies it there and makes it the default sound of that type. Reports RINGTONE_SET or ERROR by local
 * broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra name and of both result actions, e.g. PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.GalbeNia.ViralSong.Free2018.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // An intent without RINGTONE_TYPE sets the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and only changes after the default has been set, so an exception at any
        // earlier step still broadcasts ERROR.
        String result = PREFIX + "ERROR";

        try {
            // The source is opened first, so a source that cannot be read inserts no entry.
            InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : item.isCacheable() ? new URL(item.uri).openStream()
                : getContentResolver().openInputStream(Uri.parse(item.uri));
            // Any type other than notification or alarm is filed under the ringtones folder.
            String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Exactly one of the three flags is true for each of the three known types, and
            // IS_MUSIC is false for all of them.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // The media store places the file from Android 10; before, it is named by its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
            }
            else {
                // The public folder is created if it is missing, because the DATA path names a
                // file inside it; the result of mkdirs is not checked.
                File publicDir = Environment.getExternalStoragePublicDirectory(dir);
                publicDir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(publicDir, name).getAbsolutePath());
            }
            // The row is inserted before any bytes are copied; openOutputStream then writes to the
            // file that backs that row.
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            OutputStream out = getContentResolver().openOutputStream(sound);
            try {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; each pass writes
                // only the n bytes just read.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            finally {
                in.close();
                out.close();
            }

            // This writes system settings and needs the write-settings grant; a SecurityException
            // from it is a RuntimeException, so it lands in the catch and gives ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = PREFIX + "RINGTONE_SET";
        }
        catch (IOException | RuntimeException e) {
            // A missing AUDIO_ITEM extra also ends here, as the NullPointerException from
            // item.isAsset(), so item is checked again before it is logged.
            Log.w("SetRingtoneService", "cannot set " + (item != null ? item.uri : null), e);
        }

        Intent broadcast = new Intent(result);
        // Every category on the intent must appear in a receiver's filter, so only filters that
        // list CATEGORY_DEFAULT receive the result.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
