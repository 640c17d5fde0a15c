/*
 * Turns a narration reference into a local MP3 file the app can play. localClip maps a ball path
 * for numbers 1 to 90 to a cached copy of the bundled asset, and returns null for any other path.
 * temporaryClip decodes a base64 data URI into a new temporary file. Both methods write into the
 * app cache directory.
 */
package com.soltator.app;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TvRecordedAudio {
  /**
   * Each path form captures two digits, in group 1 or group 2;
   * "/public/audio/balls/ball-07-number.mp3" gives 7 and maps to "ball-07.mp3".
   */
  private static final Pattern BALL = Pattern.compile(
      "/public/audio/(?:francisca-v1/ball-(\\d{2})|balls/ball-(\\d{2})-number)\\.mp3");

  /**
   * Synchronized on the class so concurrent callers never write the same .tmp file at once.
   */
  static synchronized File localClip(Context context, String source) throws IOException {
    // Maps a known ball narration path to the bundled asset, copied into the cache.
    Matcher matcher = BALL.matcher(source == null ? "" : source);
    if (!matcher.matches()) {
      return null;
    }
    int number = Integer.parseInt(matcher.group(1) == null
        ? matcher.group(2) : matcher.group(1));
    // "00" and 91 to 99 pass the pattern but are rejected here.
    if (number < 1 || number > 90) {
      return null;
    }
    String fileName = String.format(Locale.US, "ball-%02d.mp3", number);
    File clip = new File(context.getCacheDir(), "francisca-v1-" + fileName);
    // A cached file of 128 bytes or fewer counts as incomplete and is copied again.
    if (clip.isFile() && clip.length() > 128) {
      return clip;
    }
    // The final name appears only after the whole asset is written and renamed.
    File partial = new File(context.getCacheDir(), "francisca-v1-" + fileName + ".tmp");
    try (InputStream input = context.getAssets().open("audio/francisca-v1/" + fileName);
        FileOutputStream output = new FileOutputStream(partial)) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }
    }
    if (partial.length() > 128 && partial.renameTo(clip)) {
      return clip;
    }
    partial.delete();
    throw new IOException("Bundled narration unavailable");
  }

  static File temporaryClip(Context context, String source) throws IOException {
    final String prefix = "data:audio/mpeg;base64,";
    if (source == null || source.length() > 700_000 || !source.startsWith(prefix)) {
      throw new IOException("Invalid narration envelope");
    }
    String encoded = source.substring(prefix.length());
    if (!encoded.matches("[A-Za-z0-9+/]+={0,2}")) {
      throw new IOException("Invalid narration encoding");
    }
    byte[] audio;
    try {
      audio = Base64.decode(encoded, Base64.NO_WRAP);
    } catch (IllegalArgumentException exception) {
      throw new IOException("Invalid narration encoding", exception);
    }
    // 525,000 bytes encode to 700,000 base64 characters, close to the envelope limit above.
    if (audio.length < 128 || audio.length > 525_000) {
      throw new IOException("Invalid narration size");
    }

    // Write the decoded clip to a temporary file in the app's cache directory.
    File clip = File.createTempFile("francisca-envelope-", ".mp3", context.getCacheDir());
    try (FileOutputStream output = new FileOutputStream(clip)) {
      output.write(audio);
      return clip;
    } catch (IOException exception) {
      // A failed write removes the partial file, so no truncated clip stays in the cache.
      clip.delete();
      throw exception;
    }
  }
}
