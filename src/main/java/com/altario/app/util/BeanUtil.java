/*
 * Copies values between objects by property name. It reads the source's public instance fields and
 * its no-argument getters into a map. It then writes each value through a matching setter or
 * public field of the destination, converting between text and numbers. Any failure to read,
 * convert or write is swallowed, so that one property never stops the others.
 */
package com.altario.app.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 同名属性复制（public 字段与 getter/setter），文本与数字之间自动转换
 */
public class BeanUtil {

	public static void copyProperties(Object dest, Object src, boolean copyNulls) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		// Public fields are read first. A getter that yields the same name later replaces the
		// field's value in the map but keeps its place.
		for (Field f : src.getClass().getFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				try {
					values.put(f.getName(), f.get(src));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		for (Method m : src.getClass().getMethods()) {
			String n = m.getName();
			if (m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers())
					|| n.equals("getClass")) {
				continue;
			}
			// "getAge" gives "Age" and "isSuccess" gives "Success". A method named plain "get" or
			// "is", or one without either prefix, gives "" and is skipped.
			String p = n.startsWith("get") ? n.substring(3) : n.startsWith("is") ? n.substring(2) : "";
			if (p.length() == 0) {
				continue;
			}
			try {
				values.put(Character.toLowerCase(p.charAt(0)) + p.substring(1), m.invoke(src));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (Map.Entry<String, Object> en : values.entrySet()) {
			Object v = en.getValue();
			// When copyNulls is false, a null source value leaves the destination's value
			// unchanged.
			if (v == null && !copyNulls) {
				continue;
			}
			set(dest, en.getKey(), v);
		}
	}

	/**
	 * Setter overloads are tried one by one until one accepts the converted value. If none does, a
	 * public, non-static, non-final field of the same name is tried. With no match at all, nothing
	 * happens.
	 */
	private static void set(Object dest, String name, Object v) {
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method m : dest.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterTypes().length == 1) {
				try {
					// A null sent to a primitive parameter, or text that won't parse, throws here,
					// and the loop moves on.
					m.invoke(dest, convert(v, m.getParameterTypes()[0]));
					return;
				} catch (Exception e) {
					// 类型不符，尝试下一个
				}
			}
		}
		try {
			Field f = dest.getClass().getField(name);
			if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
				f.set(dest, convert(v, f.getType()));
			}
		} catch (Exception e) {
			// 无此属性或无法转换
		}
	}

	/**
	 * Text is trimmed before parsing, so " 12 " becomes 12 for an int. A Double 3.7 becomes 3 for
	 * an int, because intValue truncates. For a boolean, any text other than "true" (in any case)
	 * gives false.
	 */
	private static Object convert(Object v, Class<?> t) {
		if (v == null || t.isInstance(v)) {
			return v;
		}
		String s = v.toString().trim();
		if (t == String.class) {
			return s;
		} else if (t == Integer.class || t == int.class) {
			return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(s);
		} else if (t == Long.class || t == long.class) {
			return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(s);
		} else if (t == Double.class || t == double.class) {
			return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(s);
		} else if (t == Float.class || t == float.class) {
			return v instanceof Number ? ((Number) v).floatValue() : Float.valueOf(s);
		} else if (t == Boolean.class || t == boolean.class) {
			return Boolean.valueOf(s);
		}
		throw new IllegalArgumentException("cannot convert " + v + " to " + t);
	}
}
