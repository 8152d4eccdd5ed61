// Stands in for ActiveAndroid's com.activeandroid.query.Delete (library not served):
// new Delete().from(Model class).execute() removes every row of that model's table.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
