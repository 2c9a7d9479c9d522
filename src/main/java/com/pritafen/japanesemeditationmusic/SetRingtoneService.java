package com.pritafen.japanesemeditationmusic;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * public folder for that kind of sound, adds it to the MediaStore flagged as that kind and makes
 * it the default. Answers with the local broadcast RINGTONE_SET or ERROR, and tells the user.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.pritafen.japanesemeditationmusic.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        if (item != null && item.isAsset()) {
            try {
                setSound(item, TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri, type);
                set = true;
            } catch (IOException | RuntimeException e) {
                set = false;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR")));
        final String message = getString(set ? R.string.sound_set : R.string.unable_to_set_sound,
                item == null ? "" : item.title);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setSound(AudioItem item, String assetPath, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Unable to create " + folder);
        }
        File file = new File(folder, new File(item.uri).getName());
        try (InputStream in = getAssets().open(assetPath); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? file.getName() : item.title);
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + file);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
