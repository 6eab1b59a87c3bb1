/*
 * Implements the empty VideoSavedPositionDao: it only keeps the RoomDatabase it is given and
 * reports that it needs no type converters.
 */
package dao;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

public final class VideoSavedPositionDao_Impl implements VideoSavedPositionDao {
  private final RoomDatabase __db;

  public VideoSavedPositionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
