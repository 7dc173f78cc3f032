package com.melmera.opinionapp.room.database;

import androidx.room.InvalidationTracker;

import java.util.HashMap;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Watches the two billing tables for changes; there are no shadow tables or views, so both
    // maps stay empty.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "billing_sku_details","billing_purchase_details");
  }
}
