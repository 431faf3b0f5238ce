// Stand-in for the Firebase Realtime Database SDK: turns Java values into the database's plain values
// and back, the way Firebase maps them: public getters and fields are written, public setters,
// public fields and the fields behind public getters are read, and @Exclude is honoured.
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ValueMapper {

    private ValueMapper() {
    }

    // ----------------------------------------------------------------- Java to plain values

    /**
     * Null, String, Boolean, Long, Double or a Map of children; lists become maps keyed by index.
     */
    static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        // Firebase throws for a Character and asks for a String; the stub stores its text.
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Number) {
            return number((Number) value);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            Map<String, Object> children = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Firebase rejects maps whose keys are not strings; the stub turns each key into
                // its text with String.valueOf.
                put(children, String.valueOf(entry.getKey()), toPlain(entry.getValue()));
            }
            return children.isEmpty() ? null : children;
        }
        // Firebase serializes only Lists and throws for other collections such as sets; the stub
        // stores any collection in its iteration order.
        if (value instanceof Collection) {
            return toPlain(((Collection<?>) value).toArray());
        }
        // Firebase throws for arrays and asks for Lists; the stub stores them as index-keyed
        // children.
        if (value.getClass().isArray()) {
            Map<String, Object> children = new LinkedHashMap<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                put(children, String.valueOf(i), toPlain(Array.get(value, i)));
            }
            return children.isEmpty() ? null : children;
        }
        return beanToPlain(value);
    }

    private static void put(Map<String, Object> children, String key, Object plain) {
        if (plain != null) {
            children.put(key, plain);
        }
    }

    private static Object number(Number number) {
        if (number instanceof Double || number instanceof Float) {
            double d = number.doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0E15) {
                return (long) d;
            }
            return d;
        }
        return number.longValue();
    }

    private static Object beanToPlain(Object bean) {
        Map<String, Object> children = new LinkedHashMap<>();
        try {
            for (Method method : bean.getClass().getMethods()) {
                String name = getterProperty(method);
                if (name != null) {
                    put(children, name, toPlain(method.invoke(bean)));
                }
            }
            for (Field field : bean.getClass().getFields()) {
                if (isMappedField(field) && !children.containsKey(field.getName())) {
                    put(children, field.getName(), toPlain(field.get(bean)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not serialize " + bean.getClass().getName(), e);
        }
        // Firebase throws when a class has no properties to serialize; the stub gives null, which
        // deletes the location on write.
        return children.isEmpty() ? null : children;
    }

    private static String getterProperty(Method method) {
        String name = method.getName();
        if (method.getParameterTypes().length != 0 || Modifier.isStatic(method.getModifiers())
                || method.getDeclaringClass() == Object.class || method.isAnnotationPresent(Exclude.class)
                || method.getReturnType() == void.class) {
            return null;
        }
        if (name.startsWith("get") && name.length() > 3) {
            return propertyName(name.substring(3));
        }
        if (name.startsWith("is") && name.length() > 2) {
            return propertyName(name.substring(2));
        }
        return null;
    }

    private static String setterProperty(Method method) {
        String name = method.getName();
        if (method.getParameterTypes().length != 1 || Modifier.isStatic(method.getModifiers())
                || method.isAnnotationPresent(Exclude.class) || !name.startsWith("set") || name.length() <= 3) {
            return null;
        }
        return propertyName(name.substring(3));
    }

    /**
     * Lower-cases the leading capitals: "Name" gives "name", "FAQUrl" gives "faqurl".
     */
    private static String propertyName(String suffix) {
        char[] chars = suffix.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static boolean isMappedField(Field field) {
        int modifiers = field.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                && !field.isAnnotationPresent(Exclude.class);
    }

    /**
     * Replaces each ServerValue.TIMESTAMP placeholder with the database's clock.
     */
    @SuppressWarnings("unchecked")
    static Object resolveServerValues(Object plain) {
        if (!(plain instanceof Map)) {
            return plain;
        }
        Map<String, Object> map = (Map<String, Object>) plain;
        if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) {
            return System.currentTimeMillis();
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            entry.setValue(resolveServerValues(entry.getValue()));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object plain) {
        if (!(plain instanceof Map)) {
            return plain;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) plain).entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    // ----------------------------------------------------------------- plain values to Java

    /**
     * The value as DataSnapshot.getValue() gives it: maps whose keys are array indexes become
     * lists.
     */
    static Object toJavaValue(Object plain) {
        if (!(plain instanceof Map)) {
            return plain;
        }
        Map<?, ?> map = (Map<?, ?>) plain;
        int max = -1;
        boolean indexes = true;
        for (Object key : map.keySet()) {
            Integer index = Query.asInt((String) key);
            if (index == null || index < 0) {
                indexes = false;
                break;
            }
            max = Math.max(max, index);
        }
        if (indexes && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(toJavaValue(map.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> children = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            children.put((String) entry.getKey(), toJavaValue(entry.getValue()));
        }
        return children;
    }

    @SuppressWarnings("unchecked")
    static <T> T fromPlain(Object plain, Class<T> type) {
        return (T) convert(toJavaValue(plain), type);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Type type) {
        if (value == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Class<?> raw = (Class<?>) parameterized.getRawType();
            Type[] arguments = parameterized.getActualTypeArguments();
            if (Map.class.isAssignableFrom(raw)) {
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<String, Object> entry : asMap(value).entrySet()) {
                    map.put(entry.getKey(), convert(entry.getValue(), arguments[1]));
                }
                return map;
            }
            if (Collection.class.isAssignableFrom(raw)) {
                List<Object> list = new ArrayList<>();
                for (Object item : asList(value)) {
                    list.add(convert(item, arguments[0]));
                }
                return list;
            }
            return convert(value, raw);
        }
        if (type instanceof GenericArrayType) {
            type = Object[].class;
        }
        if (!(type instanceof Class)) {
            return value;
        }
        Class<?> cls = (Class<?>) type;
        if (cls == Object.class) {
            return value;
        }
        if (cls == String.class) {
            if (!(value instanceof String)) {
                throw new DatabaseException("Failed to convert " + value.getClass().getSimpleName() + " to String");
            }
            return value;
        }
        if (cls == boolean.class || cls == Boolean.class) {
            if (!(value instanceof Boolean)) {
                throw new DatabaseException("Failed to convert " + value.getClass().getSimpleName() + " to boolean");
            }
            return value;
        }
        if (cls.isPrimitive() || Number.class.isAssignableFrom(cls)) {
            if (!(value instanceof Number)) {
                throw new DatabaseException("Failed to convert " + value.getClass().getSimpleName() + " to " + cls.getSimpleName());
            }
            Number number = (Number) value;
            if (cls == int.class || cls == Integer.class) {
                // Firebase throws for a number outside the 32-bit range; intValue here silently
                // wraps or truncates it.
                return number.intValue();
            }
            if (cls == long.class || cls == Long.class) {
                return number.longValue();
            }
            if (cls == double.class || cls == Double.class) {
                return number.doubleValue();
            }
            if (cls == float.class || cls == Float.class) {
                return number.floatValue();
            }
            if (cls == short.class || cls == Short.class) {
                // Firebase refuses to deserialize to short; the stub narrows with shortValue.
                return number.shortValue();
            }
            return number;
        }
        if (cls.isEnum()) {
            try {
                return Enum.valueOf((Class<Enum>) cls, (String) value);
            } catch (IllegalArgumentException | ClassCastException e) {
                throw new DatabaseException("Could not find enum value of " + cls.getName() + " for value \"" + value + "\"");
            }
        }
        if (cls.isArray()) {
            // Firebase refuses to deserialize to arrays and asks for Lists; the stub fills an
            // array of the component type.
            List<Object> items = asList(value);
            Object array = Array.newInstance(cls.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, convert(items.get(i), cls.getComponentType()));
            }
            return array;
        }
        if (Map.class.isAssignableFrom(cls)) {
            return asMap(value);
        }
        if (Collection.class.isAssignableFrom(cls)) {
            return asList(value);
        }
        return toBean(asMap(value), cls);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        if (value instanceof List) {
            Map<String, Object> map = new HashMap<>();
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null) {
                    map.put(String.valueOf(i), list.get(i));
                }
            }
            return map;
        }
        throw new DatabaseException("Expected a Map while deserializing, but got a " + value.getClass());
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object value) {
        if (value instanceof List) {
            return (List<Object>) value;
        }
        if (value instanceof Map) {
            return new ArrayList<>(((Map<String, Object>) value).values());
        }
        throw new DatabaseException("Expected a List while deserializing, but got a " + value.getClass());
    }

    private static Object toBean(Map<String, Object> values, Class<?> cls) {
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();

            Map<String, Method> setters = new HashMap<>();
            Map<String, Boolean> known = new HashMap<>();
            for (Method method : cls.getMethods()) {
                String setter = setterProperty(method);
                if (setter != null) {
                    setters.put(setter, method);
                    known.put(setter, true);
                }
                String getter = getterProperty(method);
                if (getter != null) {
                    known.put(getter, true);
                }
            }
            Map<String, Field> fields = new HashMap<>();
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!isMappedField(field) || fields.containsKey(field.getName())) {
                        continue;
                    }
                    // Private fields are filled only behind a public getter or setter.
                    if (Modifier.isPublic(field.getModifiers()) || known.containsKey(field.getName())) {
                        fields.put(field.getName(), field);
                    }
                }
            }

            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Method setter = setters.get(entry.getKey());
                if (setter != null) {
                    setter.invoke(bean, convert(entry.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field field = fields.get(entry.getKey());
                // A key with no setter or mapped field is dropped silently, where Firebase logs a
                // warning naming the missing property.
                if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, convert(entry.getValue(), field.getGenericType()));
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + cls.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize " + cls.getName(), e);
        }
    }
}
