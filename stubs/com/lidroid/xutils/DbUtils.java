// Stand-in for xUtils 2's DbUtils: keeps beans in Android's SQLite, a table per bean class with a
// column per non-static field not marked @Transient, and the field "id" as the auto-increment key.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbUtils {

	private static final String DB_NAME = "xUtils.db";
	private static final String ID = "id";
	private static final Map<String, DbUtils> instances = new HashMap<String, DbUtils>();

	private final SQLiteDatabase db;
	private final Set<Class<?>> tables = new HashSet<Class<?>>();

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	/** One instance, and one open database, per database file. */
	public static synchronized DbUtils create(Context context) {
		String path = context.getDatabasePath(DB_NAME).getPath();
		DbUtils dbUtils = instances.get(path);
		if (dbUtils == null || !dbUtils.db.isOpen()) {
			dbUtils = new DbUtils(context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null));
			instances.put(path, dbUtils);
		}
		return dbUtils;
	}

	/** Inserts entity as a new row and sets its id field to the row's id. */
	public synchronized boolean saveBindingId(Object entity) throws DbException {
		try {
			long id = db.insert(table(entity.getClass()), null, values(entity, false));
			if (id == -1) {
				return false;
			}
			Field idField = idField(entity.getClass());
			idField.set(entity, idField.getType() == int.class || idField.getType() == Integer.class ? (Object) (int) id : (Object) id);
			return true;
		} catch (SQLException | ReflectiveOperationException e) {
			throw new DbException(e);
		}
	}

	/** Inserts entity when its id is still 0, else writes it over the row with its id. */
	public synchronized void saveOrUpdate(Object entity) throws DbException {
		try {
			Object id = idField(entity.getClass()).get(entity);
			if (id == null || ((Number) id).longValue() == 0) {
				if (!saveBindingId(entity)) {
					throw new DbException("insert failed: " + entity);
				}
			} else {
				db.replaceOrThrow(table(entity.getClass()), null, values(entity, true));
			}
		} catch (SQLException | ReflectiveOperationException e) {
			throw new DbException(e);
		}
	}

	public synchronized void saveOrUpdateAll(List<?> entities) throws DbException {
		db.beginTransaction();
		try {
			for (Object entity : entities) {
				saveOrUpdate(entity);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> findAll(Selector selector) throws DbException {
		Class<?> type = selector.getEntityType();
		String[] args = null;
		if (selector.getWhereClause() != null) {
			Object value = selector.getWhereValue();
			args = new String[] { value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value) };
		}
		try {
			// When the table does not exist yet, table(type) creates it here and the query returns
			// an empty list; xUtils returns null for a table that does not exist.
			Cursor cursor = db.query(table(type), null, selector.getWhereClause(), args, null, null, null);
			try {
				List<T> result = new ArrayList<T>();
				Constructor<?> constructor = type.getDeclaredConstructor();
				constructor.setAccessible(true);
				while (cursor.moveToNext()) {
					Object entity = constructor.newInstance();
					for (Field field : columns(type)) {
						int index = cursor.getColumnIndex(field.getName());
						if (index >= 0 && !cursor.isNull(index)) {
							field.set(entity, read(cursor, index, field.getType()));
						}
					}
					result.add((T) entity);
				}
				return result;
			} finally {
				cursor.close();
			}
		} catch (SQLException | ReflectiveOperationException e) {
			throw new DbException(e);
		}
	}

	/** The quoted name of type's table, created on first use. */
	private String table(Class<?> type) throws DbException {
		String name = "\"" + type.getName().replace('.', '_') + "\"";
		if (!tables.contains(type)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
			for (Field field : columns(type)) {
				sql.append('"').append(field.getName()).append("\" ").append(sqlType(field.getType()));
				sql.append(ID.equals(field.getName()) ? " PRIMARY KEY AUTOINCREMENT, " : ", ");
			}
			db.execSQL(sql.substring(0, sql.length() - 2) + ")");
			tables.add(type);
		}
		return name;
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()
						&& !field.isAnnotationPresent(Transient.class)) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	private static Field idField(Class<?> type) throws DbException {
		for (Field field : columns(type)) {
			if (ID.equals(field.getName())) {
				return field;
			}
		}
		throw new DbException(type.getName() + " has no id field");
	}

	/**
	 * Only strings, floating and integral numbers and booleans get a column here; any other field
	 * type throws. xUtils also stores types such as Date, byte[], short and char through its
	 * column converters.
	 */
	private static String sqlType(Class<?> type) throws DbException {
		if (type == String.class) {
			return "TEXT";
		} else if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
			return "REAL";
		} else if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == boolean.class || type == Boolean.class) {
			return "INTEGER";
		}
		throw new DbException("no column type for " + type.getName());
	}

	private static ContentValues values(Object entity, boolean withId) throws IllegalAccessException {
		ContentValues values = new ContentValues();
		for (Field field : columns(entity.getClass())) {
			String name = field.getName();
			Object value = field.get(entity);
			if (ID.equals(name) && !withId) {
				continue;
			} else if (value == null) {
				values.putNull(name);
			} else if (value instanceof Boolean) {
				values.put(name, (Boolean) value ? 1 : 0);
			} else if (value instanceof Double || value instanceof Float) {
				values.put(name, ((Number) value).doubleValue());
			} else if (value instanceof Number) {
				values.put(name, ((Number) value).longValue());
			} else {
				values.put(name, value.toString());
			}
		}
		return values;
	}

	private static Object read(Cursor cursor, int index, Class<?> type) {
		if (type == String.class) {
			return cursor.getString(index);
		} else if (type == boolean.class || type == Boolean.class) {
			return cursor.getInt(index) != 0;
		} else if (type == int.class || type == Integer.class) {
			return cursor.getInt(index);
		} else if (type == long.class || type == Long.class) {
			return cursor.getLong(index);
		} else if (type == float.class || type == Float.class) {
			return cursor.getFloat(index);
		}
		return cursor.getDouble(index);
	}
}
