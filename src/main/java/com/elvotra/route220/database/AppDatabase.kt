/*
 * Room database with the single MapFilter table, at schema version 1, stored in the file evway.db.
 * The companion gives SingletonHolder a builder that uses the application context of the Context
 * passed in.
 */
package com.elvotra.route220.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.elvotra.route220.models.filter.MapFilter
import com.elvotra.route220.util.SingletonHolder

@Database(entities = [MapFilter::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun mapFilterDao(): MapFilterDao

    companion object : SingletonHolder<AppDatabase, Context>({

        Room.databaseBuilder(it.applicationContext, AppDatabase::class.java, "evway.db")
                .build()
    })
}
