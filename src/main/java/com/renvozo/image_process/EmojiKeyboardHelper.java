/*
 * Reads EXIF metadata through AndroidX ExifInterface. createExifInterface opens a file, returning
 * null for an empty path or an IOException, and readExifAttributes copies the requested tags into
 * a map and logs them.
 */
package com.renvozo.image_process;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import com.renvozo.pug.core.PugLog;
import logging.Logger2;

public class EmojiKeyboardHelper {

  @NonNull
  public static HashMap<String, String> readExifAttributes(@NonNull ExifInterface exifInterface,
    @NonNull List<String> attributeTags) {
    if (attributeTags.size() == 0) return new HashMap<>();
    HashMap<String, String> attributes = new HashMap<>();
    StringBuilder builder = new StringBuilder();
    // Null tags are skipped, and a repeated tag overwrites its entry. A tag that throws is logged
    // without stopping the loop.
    for (String attributeTag : attributeTags) {
      try {
        if (attributeTag != null) {
          String value = exifInterface.getAttribute(attributeTag);
          attributes.put(attributeTag, value);
          builder.append(attributeTag +" -> " + value + "\n");
        }
      } catch (Exception e) {
        Logger2.logThrowable("SupportExifHelper", e);
      }
    }
    PugLog.recordLevel1("SupportExifHelper", builder.toString());
    return attributes;
  }

  public static ExifInterface createExifInterface(String filePath) {
    ExifInterface exifInterface = null;
    if (!TextUtils.isEmpty(filePath)) {
      try {
        exifInterface = new ExifInterface(filePath);
      } catch (IOException e) {
      }
    }
    return exifInterface;
  }
}
