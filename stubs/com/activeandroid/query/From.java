// Stands in for ActiveAndroid's com.activeandroid.query.From (library not served): runs the query
// built by Select or Delete on the model's SQLite table.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From {

    private final TableInfo table;
    private final boolean delete;

    From(Class<? extends Model> type, boolean delete) {
        this.table = new TableInfo(type);
        this.delete = delete;
    }

    /** Select: every row, oldest first. Delete: removes every row and returns an empty list. */
    public <T extends Model> List<T> execute() {
        return run(null);
    }

    /** Select: the first row, or null when the table is empty. */
    public <T extends Model> T executeSingle() {
        List<T> rows = run("1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private <T extends Model> List<T> run(String limit) {
        SQLiteDatabase db = table.open();
        List<T> rows = new ArrayList<>();
        if (delete) {
            db.delete(table.getTableName(), null, null);
            return rows;
        }
        try (Cursor cursor = db.query(table.getTableName(), null, null, null, null, null, "Id", limit)) {
            while (cursor.moveToNext()) {
                rows.add(table.fromCursor(cursor));
            }
        }
        return rows;
    }
}
