/*
 * Implements the empty NetworkFavouritePathDao: it only keeps the RoomDatabase it is given and
 * reports that it needs no type converters.
 */
package dao;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

public final class NetworkFavouritePathDao_Impl implements NetworkFavouritePathDao {
  private final RoomDatabase __db;

  public NetworkFavouritePathDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
