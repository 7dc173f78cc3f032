/*
 * Abstract Room database type; AppDatabase_Impl supplies its schema, open helper and tracker.
 */
package com.melmera.opinionapp.room.database;

import androidx.room.RoomDatabase;

public abstract class AppDatabase extends RoomDatabase {
}
