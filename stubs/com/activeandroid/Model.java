/*
 * Replacement for ActiveAndroid's Model: a row of its class's table, one column for each
 * @Column field beside the Id primary key.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.sql.Date;

public abstract class Model {
    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    /**
     * Returns nothing here, while ActiveAndroid's save returns the row id.
     */
    public final void save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : ActiveAndroid.getColumns(getClass())) {
                Object value = field.get(this);
                if (value instanceof Model) {
                    value = ((Model) value).getId();
                } else if (value instanceof Date) {
                    value = ((Date) value).getTime();
                }
                values.put(field.getName(), value == null ? null : value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = ActiveAndroid.getTableName(getClass());
        if (mId == null) {
            mId = ActiveAndroid.getDatabase().insertOrThrow(table, null, values);
        } else {
            ActiveAndroid.getDatabase().update(table, values, "Id=?", new String[]{mId.toString()});
        }
        ActiveAndroid.notifyChange(getClass(), mId);
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        Cursor cursor = ActiveAndroid.getDatabase().query(ActiveAndroid.getTableName(type), null, "Id=?",
                new String[]{String.valueOf(id)}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            T model = type.getDeclaredConstructor().newInstance();
            model.loadFromCursor(cursor);
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
    }

    public static void delete(Class<? extends Model> type, long id) {
        ActiveAndroid.getDatabase().delete(ActiveAndroid.getTableName(type), "Id=?", new String[]{String.valueOf(id)});
        ActiveAndroid.notifyChange(type, id);
    }

    @SuppressWarnings("unchecked")
    public final void loadFromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        try {
            for (Field field : ActiveAndroid.getColumns(getClass())) {
                int index = cursor.getColumnIndexOrThrow(field.getName());
                Class<?> type = field.getType();
                Object value;
                if (cursor.isNull(index)) {
                    value = null;
                } else if (type == Integer.class) {
                    value = cursor.getInt(index);
                } else if (type == Date.class) {
                    value = new Date(cursor.getLong(index));
                } else if (Model.class.isAssignableFrom(type)) {
                    value = load((Class<? extends Model>) type, cursor.getLong(index));
                } else {
                    value = cursor.getString(index);
                }
                field.set(this, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
