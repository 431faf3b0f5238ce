package com.pelnomex.messagingapp.utils.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.internal.DaoConfig;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves the tables of the given DAOs to the current schema and keeps their rows: each existing
 * table is copied aside, all tables are dropped and created again through the DAOs' static
 * dropTable/createTable, and the columns the old and new tables share are copied back. A table that
 * did not exist is only created.
 * <p>
 * It runs inside the upgrade transaction of SQLiteOpenHelper, so a failure leaves the database as
 * it was.
 */
public class NewMigrationHelper {

    private static final String TEMP_SUFFIX = "_TEMP";

    @SafeVarargs
    public static void migrate(SQLiteDatabase db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        Database database = new StandardDatabase(db);

        List<DaoConfig> configs = new ArrayList<>();
        // Old columns of each table that existed, by the index of its DAO; null when it did not exist
        List<List<String>> oldColumns = new ArrayList<>();

        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            DaoConfig config = new DaoConfig(database, daoClass);
            configs.add(config);
            if (tableExists(database, config.tablename)) {
                oldColumns.add(getColumns(database, config.tablename));
                String tempTable = config.tablename + TEMP_SUFFIX;
                database.execSQL("DROP TABLE IF EXISTS " + quote(tempTable));
                database.execSQL("CREATE TEMPORARY TABLE " + quote(tempTable)
                        + " AS SELECT * FROM " + quote(config.tablename));
            } else {
                oldColumns.add(null);
            }
        }

        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            invokeTableMethod(daoClass, "dropTable", database, true);
        }
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            invokeTableMethod(daoClass, "createTable", database, false);
        }

        for (int i = 0; i < configs.size(); i++) {
            if (oldColumns.get(i) != null) {
                restoreData(database, configs.get(i), oldColumns.get(i));
            }
        }
    }

    /**
     * Copies the shared columns back from the temp table, then drops it. A new column of a
     * primitive type is NOT NULL, so the copied rows get 0 there.
     */
    private static void restoreData(Database database, DaoConfig config, List<String> oldColumns) {
        String tempTable = config.tablename + TEMP_SUFFIX;
        StringBuilder insertColumns = new StringBuilder();
        StringBuilder selectColumns = new StringBuilder();
        List<Object> bindArgs = new ArrayList<>();

        for (Property property : config.properties) {
            String column = property.columnName;
            String select;
            if (containsIgnoreCase(oldColumns, column)) {
                select = quote(column);
            } else if (property.type.isPrimitive()) {
                select = "?";
                bindArgs.add(0);
            } else {
                continue;
            }
            if (insertColumns.length() > 0) {
                insertColumns.append(',');
                selectColumns.append(',');
            }
            insertColumns.append(quote(column));
            selectColumns.append(select);
        }

        if (insertColumns.length() > 0) {
            database.execSQL("INSERT INTO " + quote(config.tablename) + " (" + insertColumns + ") SELECT "
                    + selectColumns + " FROM " + quote(tempTable), bindArgs.toArray());
        }
        database.execSQL("DROP TABLE " + quote(tempTable));
    }

    private static boolean tableExists(Database database, String tableName) {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
                new String[]{"table", tableName});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    private static List<String> getColumns(Database database, String tableName) {
        List<String> columns = new ArrayList<>();
        Cursor cursor = database.rawQuery("PRAGMA table_info(" + quote(tableName) + ")", null);
        try {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(nameIndex));
            }
        } finally {
            cursor.close();
        }
        return columns;
    }

    private static void invokeTableMethod(Class<? extends AbstractDao<?, ?>> daoClass, String methodName,
                                          Database database, boolean flag) {
        try {
            daoClass.getMethod(methodName, Database.class, boolean.class).invoke(null, database, flag);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new RuntimeException(daoClass.getName() + " has no static " + methodName + "(Database, boolean)", e);
        }
    }

    private static boolean containsIgnoreCase(List<String> names, String name) {
        for (String candidate : names) {
            if (candidate.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Table and column names can't be bound as parameters, so they are quoted as identifiers.
     */
    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
