/*
 * Holds an EXIF user comment as a LazyPair of its JSON string and its MTExifUserCommentManager,
 * built from either side.
 */
package com.renvozo.image_process;

import com.renvozo.core.MTExifCore.MTExifUserCommentManager;
import com.renvozo.library.uxkit.util.codingUtil.LazyPair;

public class ExifCommentLoader extends LazyPair<String, MTExifUserCommentManager> {

  private ExifCommentLoader(String jsonString, MTExifUserCommentManager mtExifUserCommentManager,
    Forward<String, MTExifUserCommentManager> forward,
    Backward<String, MTExifUserCommentManager> backward) {
    super(jsonString, mtExifUserCommentManager, forward, backward);
  }

  /**
   * Only the manager is set, paired with exifParseFromManager. fromJson mirrors this with the JSON
   * and exifReadFromJson, leaving the manager slot null.
   */
  public static ExifCommentLoader fromManager(MTExifUserCommentManager manager) {
    return new ExifCommentLoader(null, manager, null, exifParseFromManager);
  }

  public static ExifCommentLoader fromJson(String jsonString) {
    return new ExifCommentLoader(jsonString, null, exifReadFromJson, null);
  }

  private static final Forward<String, MTExifUserCommentManager> exifReadFromJson = MTExifUserCommentManager::readExifUserCommentInfoFromJson;

  private static final Backward<String, MTExifUserCommentManager> exifParseFromManager = MTExifUserCommentManager::parseExifInfoFromManager;

  /**
   * getManager reads the pair's second slot and getKey its first.
   */
  public MTExifUserCommentManager getManager() {
    return getSecond();
  }

  public String getKey() {
    return getFirst();
  }
}
