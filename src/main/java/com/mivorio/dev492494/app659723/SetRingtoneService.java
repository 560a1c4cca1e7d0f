/*
 * Handles each intent on the IntentService worker thread, one at a time. It takes the AudioItem,
 * its playlist folder and a RingtoneManager type from the extras. It copies the track's bytes into
 * the matching shared audio folder, registers the copy in the MediaStore with the flag for that
 * type, and makes it the default sound. open picks the byte source, and copy moves the bytes and
 * closes both streams. Any failure along the way sends the error broadcast instead of the success
 * one.
 */
package com.mivorio.dev492494.app659723;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track out to the shared storage (Ringtones, Notifications or Alarms) and sets it as the
 * default sound of that type; tells the screens with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev492494.app659723.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev492494.app659723.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.mivorio.dev492494.app659723.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means TYPE_RINGTONE. A value that is none of the three types goes
        // to the Ringtones folder with all three IS_ flags false.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = ACTION_RINGTONE_SET;
        try {
            // The file name is the URI's last path segment, e.g. sounds/bell.mp3 gives bell.mp3. A
            // URI with no slash is used whole, since lastIndexOf returns -1.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For each of the three known types exactly one of these flags is true.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            // From API 29 the file is created through the media store with a relative path. Older
            // versions write the file to the public folder directly and then register its absolute
            // path.
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store makes the file in the shared folder and hands it out to write.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("the media store took no " + name);
                copy(open(item, folder), getContentResolver().openOutputStream(uri));
            } else {
                File folderFile = Environment.getExternalStoragePublicDirectory(dir);
                // If the folder cannot be made, the FileOutputStream below throws and the job
                // reports ERROR.
                folderFile.mkdirs();
                File file = new File(folderFile, name);
                copy(open(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) throw new IOException("the media store took no " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            action = ACTION_ERROR;
        }
        // Receivers' filters must list CATEGORY_DEFAULT to match, since every category on an
        // intent has to appear in the filter.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The track's bytes: an asset in the playlist's folder, a URL, or a file on the device. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the playlist's folder when one is given, e.g. folder
            // tones and uri bell.mp3 open tones/bell.mp3.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Anything containing a scheme separator is fetched as a URL; anything else is taken as a
        // file path on the device.
        if (item.uri.contains("://")) return new URL(item.uri).openStream();
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, OutputStream to) throws IOException {
        // try-with-resources closes both streams even when a read or write fails, and it closes
        // the output first.
        try (InputStream source = in; OutputStream out = to) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
    }
}
