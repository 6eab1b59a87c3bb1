/*
 * An empty interface registered with Room as a DAO; it declares no methods.
 */
package dao;

import androidx.room.Dao;

@Dao
public interface LocalVideoDao {
}
