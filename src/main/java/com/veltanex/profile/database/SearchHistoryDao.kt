/*
 * Room access for search history: it inserts single entries, reads up to a given number of them
 * and clears the whole table.
 */
package com.veltanex.profile.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import com.veltanex.profile.models.SearchHistoryEntityModel

@Dao
interface SearchHistoryDao {

    @Insert
    fun insertSearchHistory(searchHistoryEntity: SearchHistoryEntityModel)

    @Transaction
    @Query("SELECT * FROM SearchHistoryEntity LIMIT :limit")
    fun getSearchHistory(limit: Long?): MutableList<SearchHistoryEntityModel>

    @Transaction
    @Query("DELETE FROM SearchHistoryEntity")
    fun deleteAllSearchHistory()
}
