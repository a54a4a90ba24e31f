/*
 * Replacement for ActiveAndroid (not served by any registry): a small object store over
 * Android's SQLite. initialize() opens the database and makes a table for each model named in
 * the manifest's AA_MODELS meta-data.
 */
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.content.ContentProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class ActiveAndroid {
    /**
     * The name is fixed in this stub, while ActiveAndroid reads it from the AA_DB_NAME meta-data
     * and uses Application.db only when that is absent.
     */
    private static final String DATABASE_NAME = "Application.db";

    private static Context sContext;
    private static SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
        sDatabase = sContext.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        sDatabase.execSQL("PRAGMA foreign_keys=ON");
        try {
            String models = sContext.getPackageManager().getApplicationInfo(sContext.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("AA_MODELS");
            // Tables come only from the AA_MODELS list here, and a missing list fails;
            // ActiveAndroid, when that list is absent, scans the app's classes for models instead.
            for (String model : models.split(",")) {
                sDatabase.execSQL(createTableSql(Class.forName(model.trim())));
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException("AA_MODELS names no model", e);
        }
    }

    public static Context getContext() {
        return sContext;
    }

    public static SQLiteDatabase getDatabase() {
        return sDatabase;
    }

    public static String getTableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    public static List<Field> getColumns(Class<?> type) {
        List<Field> columns = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                columns.add(field);
            }
        }
        return columns;
    }

    public static void notifyChange(Class<? extends Model> type, Long id) {
        sContext.getContentResolver().notifyChange(ContentProvider.createUri(type, id), null);
    }

    private static String createTableSql(Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName(type))
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : getColumns(type)) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(field.getName()).append(field.getType() == String.class ? " TEXT" : " INTEGER");
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
            if (Model.class.isAssignableFrom(field.getType())) {
                sql.append(" REFERENCES ").append(getTableName(field.getType()))
                        .append("(Id) ON DELETE ").append(column.onDelete().name().replace('_', ' '));
            }
        }
        return sql.append(")").toString();
    }
}
