/*
 * Replacement for ActiveAndroid's Delete query: new Delete().from(Model.class).execute()
 * deletes every row of the model's table.
 */
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

public final class Delete {
    private Class<? extends Model> type;

    public Delete from(Class<? extends Model> type) {
        this.type = type;
        return this;
    }

    public void execute() {
        ActiveAndroid.getDatabase().delete(ActiveAndroid.getTableName(type), null, null);
        ActiveAndroid.notifyChange(type, null);
    }
}
