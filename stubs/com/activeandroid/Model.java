// Stands in for ActiveAndroid's com.activeandroid.Model (library not served): base of the stored
// models. save() inserts the object as a new row, or updates its row once it has one, in the table
// named by the subclass's @Table. The only own field is a transient id, so Gson and Java serialization
// of the subclass do not see it.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

public abstract class Model {

    private transient Long mId;

    final void setId(Long id) {
        mId = id;
    }

    public final Long save() {
        TableInfo table = new TableInfo(getClass());
        SQLiteDatabase db = table.open();
        if (mId == null) {
            mId = db.insertOrThrow(table.getTableName(), null, table.toValues(this));
        } else {
            db.update(table.getTableName(), table.toValues(this), TableInfo.ID + "=?", new String[]{mId.toString()});
        }
        return mId;
    }
}
