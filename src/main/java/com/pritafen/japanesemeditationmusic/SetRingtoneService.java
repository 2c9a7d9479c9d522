/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time. It reads the item,
 * asset folder and sound type extras, and calls setSound only for an asset item. setSound picks
 * the public folder, inserts a MediaStore row with the kind flags, copies the asset's bytes into
 * it and then makes the new uri the default. Whatever happens, one broadcast follows the attempt
 * and a toast is posted to the main thread; both report success only when setSound returned
 * without throwing.
 */
package com.pritafen.japanesemeditationmusic;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a bundled track as the default ringtone, notification or alarm sound: copies it to the
 * public folder for that kind of sound, as a MediaStore entry flagged as that kind, and makes it
 * the default. Answers with the local broadcast RINGTONE_SET or ERROR, and tells the user.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra keys and broadcast actions are this prefix plus a name, so senders and receivers must
     * build exactly the same strings.
     */
    private static final String PREFIX = "com.pritafen.japanesemeditationmusic.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra the type is TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // A null item, or one that is not an asset, is never tried, so the answer is ERROR.
        if (item != null && item.isAsset()) {
            try {
                setSound(item, item.assetPath(folder), type);
                set = true;
            } catch (IOException | RuntimeException e) {
                // set stays false: the answer is ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR")));
        // With a null item the title argument is the empty string.
        final String message = getString(set ? R.string.sound_set : R.string.unable_to_set_sound,
                item == null ? "" : item.title);
        // The toast is posted to the main looper rather than shown from the worker thread that
        // runs onHandleIntent.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Adds the sound to the MediaStore's audio in the public folder for its kind, then writes the
     * asset's bytes to it: through the MediaStore from Android 10 on, to the file before.
     */
    private void setSound(AudioItem item, String assetPath, int type) throws IOException {
        // Any type other than alarm or notification, TYPE_RINGTONE included, goes to the ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // Only the last path segment is kept: a uri of a/b.mp3 gives b.mp3, which is used as the
        // file name and as the fallback title.
        String name = new File(item.uri).getName();
        try (InputStream in = getAssets().open(assetPath)) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
            // The type is guessed from the extension; an extension it does not know gives null,
            // and the row then says audio/mpeg.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For the three known types exactly one flag is true; any other type value leaves all
            // three false while the sound is still filed under ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            File file = null;
            // From Android 10 the MediaStore places the file from DISPLAY_NAME and RELATIVE_PATH;
            // before that, the row points through DATA at a file in the public directory, which
            // must exist first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File folder = Environment.getExternalStoragePublicDirectory(directory);
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new IOException("Unable to create " + folder);
                }
                file = new File(folder, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            ContentResolver resolver = getContentResolver();
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A refused insert throws, so onHandleIntent answers ERROR and no default is changed.
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            // Before Android 10 the bytes go straight to the file named in DATA; from then on they
            // go through the stream the resolver opens for the new row.
            try (OutputStream out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The default is set only after every byte is written, so a failed copy leaves the
            // current default in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
    }
}
