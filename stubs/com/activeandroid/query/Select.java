// Stands in for ActiveAndroid's com.activeandroid.query.Select (library not served):
// new Select().from(Model class) then execute() (all rows, in insertion order) or executeSingle().
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
