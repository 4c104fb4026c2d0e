/*
 * Declares the Room queries for view history rows, which are keyed by id and ordered newest first
 * by timeViewedSeconds.
 */
package app.viewhistory

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ViewHistoryDao {
    /**
     * REPLACE keeps one row per id, so viewing an item again overwrites its row and its time.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertItem(item: ViewHistoryEntity): Long

    @Query("SELECT * FROM ViewHistoryEntity WHERE timeViewedSeconds <= :maxTime ORDER BY timeViewedSeconds DESC LIMIT :limit")
    suspend fun loadItems(maxTime: Long, returnNewest: Boolean, limit: Int): List<ViewHistoryEntity>

    /**
     * The pattern is matched with LIKE exactly as passed, so any wildcards must already be in the
     * query argument.
     */
    @Query(
        """SELECT * FROM (SELECT * FROM ViewHistoryEntity
        WHERE timeViewedSeconds <= :maxTime and 
        (title LIKE :query or publisherName LIKE :query or type LIKE :query)
        ORDER BY timeViewedSeconds DESC LIMIT :limit)
        """
    )
    suspend fun searchItems(maxTime: Long, returnNewest: Boolean, query: String, limit: Int): List<ViewHistoryEntity>
}
