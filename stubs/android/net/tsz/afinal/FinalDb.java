// Stand-in for afinal's FinalDb: a small ORM on SQLite. A class is kept in the table @Table(name) (or its
// name with dots as underscores); its key is the @Id field or the field "id" (an Integer/int/Long key
// is generated on save and set back, any other key is the object's own); its columns are the
// non-static, non-transient fields of simple types of the class and its superclasses. A table is
// made on first use. Values always go in as SQL parameters.
package net.tsz.afinal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

public class FinalDb {

	public interface DbUpdateListener {
		void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}

	private static final Map<String, FinalDb> dbs = new HashMap<String, FinalDb>();

	private final Context context;
	private final SQLiteDatabase db;
	private final boolean debug;
	private final Set<String> tables = new HashSet<String>();

	private FinalDb(Context context, String dbName, boolean debug, int version, final DbUpdateListener listener) {
		this.debug = debug;
		this.context = context.getApplicationContext();
		db = new SQLiteOpenHelper(context.getApplicationContext(), dbName, null, version) {
			@Override
			public void onCreate(SQLiteDatabase d) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
				// If no listener is given, an upgrade in this stub leaves every table as it is.
				// afinal drops all of its tables on an upgrade when no DbUpdateListener was
				// passed.
				if (listener != null) {
					listener.onUpgrade(d, oldVersion, newVersion);
				}
			}
		}.getWritableDatabase();
	}

	public static synchronized FinalDb create(Context context, String dbName, boolean debug, int version, DbUpdateListener listener) {
		FinalDb d = dbs.get(dbName);
		if (d == null || d.context != context.getApplicationContext()) {
			d = new FinalDb(context, dbName, debug, version, listener);
			dbs.put(dbName, d);
		}
		return d;
	}

	/** 表的描述: 表名, 主键字段, 其余列 */
	private static class Info {
		String table;
		Field id;
		List<Field> cols = new ArrayList<Field>();

		boolean autoId() {
			Class<?> t = id.getType();
			return t == Integer.class || t == int.class || t == Long.class || t == long.class;
		}
	}

	private static boolean simple(Class<?> t) {
		return t.isPrimitive() && t != char.class || t == String.class || t == Integer.class || t == Long.class || t == Short.class
				|| t == Float.class || t == Double.class || t == Boolean.class || t == Byte.class || t == Date.class;
	}

	private static Info info(Class<?> clazz) {
		Info in = new Info();
		Table t = clazz.getAnnotation(Table.class);
		in.table = t != null ? t.name() : clazz.getName().replace('.', '_');
		Field byName = null;
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || !simple(f.getType())) {
					continue;
				}
				f.setAccessible(true);
				if (f.isAnnotationPresent(Id.class) && in.id == null) {
					in.id = f;
				} else {
					if (byName == null && f.getName().equals("id")) {
						byName = f;
					}
					in.cols.add(f);
				}
			}
		}
		if (in.id == null) {
			if (byName == null) {
				throw new IllegalArgumentException(clazz + " has no @Id field or field named id");
			}
			in.id = byName;
			in.cols.remove(byName);
		}
		return in;
	}

	private static String sqlType(Class<?> t) {
		if (t == String.class) {
			return "TEXT";
		}
		if (t == Float.class || t == float.class || t == Double.class || t == double.class) {
			return "REAL";
		}
		return "INTEGER";
	}

	private void exec(String sql, Object[] args) {
		if (debug) {
			Log.d("FinalDb", sql);
		}
		db.execSQL(sql, args);
	}

	private synchronized Info table(Class<?> clazz) {
		Info in = info(clazz);
		if (!tables.contains(in.table)) {
			StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(in.table).append("\" (\"").append(in.id.getName()).append('"');
			sb.append(in.autoId() ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " TEXT PRIMARY KEY");
			for (Field f : in.cols) {
				sb.append(", \"").append(f.getName()).append("\" ").append(sqlType(f.getType()));
			}
			exec(sb.append(')').toString(), new Object[0]);
			tables.add(in.table);
		}
		return in;
	}

	/** 字段值转成 SQL 参数 */
	private static Object value(Field f, Object o) {
		Object v;
		try {
			v = f.get(o);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1L : 0L;
		}
		if (v instanceof Float) {
			return ((Float) v).doubleValue();
		}
		if (v instanceof Number && !(v instanceof Double)) {
			return ((Number) v).longValue();
		}
		return v;
	}

	private static void bind(SQLiteStatement st, List<Object> args) {
		for (int i = 0; i < args.size(); i++) {
			Object v = args.get(i);
			if (v == null) {
				st.bindNull(i + 1);
			} else if (v instanceof Long) {
				st.bindLong(i + 1, (Long) v);
			} else if (v instanceof Double) {
				st.bindDouble(i + 1, (Double) v);
			} else {
				st.bindString(i + 1, v.toString());
			}
		}
	}

	private static void read(Cursor c, int i, Field f, Object o) throws IllegalAccessException {
		if (i < 0 || c.isNull(i)) {
			return;
		}
		Class<?> t = f.getType();
		Object v;
		if (t == String.class) {
			v = c.getString(i);
		} else if (t == Integer.class || t == int.class) {
			v = c.getInt(i);
		} else if (t == Long.class || t == long.class) {
			v = c.getLong(i);
		} else if (t == Short.class || t == short.class) {
			v = c.getShort(i);
		} else if (t == Byte.class || t == byte.class) {
			v = (byte) c.getInt(i);
		} else if (t == Float.class || t == float.class) {
			v = c.getFloat(i);
		} else if (t == Double.class || t == double.class) {
			v = c.getDouble(i);
		} else if (t == Boolean.class || t == boolean.class) {
			v = c.getInt(i) != 0;
		} else {
			v = new Date(c.getLong(i));
		}
		f.set(o, v);
	}

	/** 保存; 自增主键写回对象 */
	public void save(Object entity) {
		Info in = table(entity.getClass());
		List<Field> fs = new ArrayList<Field>(in.cols);
		if (!in.autoId()) {
			fs.add(in.id);
		}
		StringBuilder sb = new StringBuilder("INSERT INTO \"").append(in.table).append("\" (");
		List<Object> args = new ArrayList<Object>();
		for (Field f : fs) {
			sb.append(args.isEmpty() ? "\"" : ", \"").append(f.getName()).append('"');
			args.add(value(f, entity));
		}
		sb.append(") VALUES (");
		for (int i = 0; i < args.size(); i++) {
			sb.append(i == 0 ? "?" : ", ?");
		}
		String sql = args.isEmpty() ? "INSERT INTO \"" + in.table + "\" DEFAULT VALUES" : sb.append(')').toString();
		if (debug) {
			Log.d("FinalDb", sql + " " + args);
		}
		SQLiteStatement st = db.compileStatement(sql);
		long row;
		try {
			bind(st, args);
			row = st.executeInsert();
		} finally {
			st.close();
		}
		if (row < 0) {
			throw new SQLException("insert failed: " + sql);
		}
		// This stub's save writes a generated key back into the object. afinal's save does not do
		// this; only its saveBindId sets the key on the entity.
		if (in.autoId()) {
			try {
				Class<?> t = in.id.getType();
				in.id.set(entity, t == Long.class || t == long.class ? (Object) row : (Object) (int) row);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** 按主键更新 */
	public void update(Object entity) {
		Info in = table(entity.getClass());
		StringBuilder sb = new StringBuilder("UPDATE \"").append(in.table).append("\" SET ");
		List<Object> args = new ArrayList<Object>();
		for (Field f : in.cols) {
			sb.append(args.isEmpty() ? "\"" : ", \"").append(f.getName()).append("\"=?");
			args.add(value(f, entity));
		}
		sb.append(" WHERE \"").append(in.id.getName()).append("\"=?");
		args.add(value(in.id, entity));
		exec(sb.toString(), args.toArray());
	}

	public void deleteAll(Class<?> clazz) {
		Info in = table(clazz);
		exec("DELETE FROM \"" + in.table + '"', new Object[0]);
	}

	public void deleteById(Class<?> clazz, Object id) {
		Info in = table(clazz);
		exec("DELETE FROM \"" + in.table + "\" WHERE \"" + in.id.getName() + "\"=?", new Object[] { id });
	}

	public <T> List<T> findAll(Class<T> clazz) {
		Info in = table(clazz);
		List<T> list = new ArrayList<T>();
		if (debug) {
			Log.d("FinalDb", "SELECT * FROM " + in.table);
		}
		Cursor c = db.rawQuery("SELECT * FROM \"" + in.table + '"', null);
		try {
			java.lang.reflect.Constructor<T> ctor = clazz.getDeclaredConstructor();
			ctor.setAccessible(true);
			while (c.moveToNext()) {
				T o = ctor.newInstance();
				read(c, c.getColumnIndex(in.id.getName()), in.id, o);
				for (Field f : in.cols) {
					read(c, c.getColumnIndex(f.getName()), f, o);
				}
				list.add(o);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			c.close();
		}
		return list;
	}

	public synchronized void dropTable(Class<?> clazz) {
		Info in = info(clazz);
		exec("DROP TABLE IF EXISTS \"" + in.table + '"', new Object[0]);
		tables.remove(in.table);
	}
}
