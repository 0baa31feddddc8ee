package com.vs98.Structs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Packs and unpacks C-like structs: the public instance fields of a class, superclass first, in
 * declaration order, with no padding. byte/boolean 1 byte, short/char 2, int/float 4, long/double 8;
 * arrays have the length of the array the field holds; other field types are nested structs.
 */
public class JavaStruct {

	public static StructUnpacker getUnpacker(InputStream is, ByteOrder order) {
		return new StructUnpacker(is, order);
	}

	/** The struct as bytes in the given order. */
	public static byte[] pack(Object obj, ByteOrder order) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		write(os, obj, order);
		return os.toByteArray();
	}

	/** Fills obj from the start of data; returns the bytes read. */
	public static int unpack(Object obj, byte[] data, ByteOrder order) throws IOException {
		StructUnpacker u = new StructUnpacker(new java.io.ByteArrayInputStream(data), order);
		u.readObject(obj);
		return u.getReadCount();
	}

	/** The packed size of an instance of cls. */
	public static int sizeOf(Class<?> cls) throws IOException {
		try {
			return pack(cls.getDeclaredConstructor().newInstance(), ByteOrder.LITTLE_ENDIAN).length;
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
	}

	static List<Field> structFields(Class<?> cls) {
		List<Field> list = new ArrayList<Field>();
		if (cls.getSuperclass() != null && cls.getSuperclass() != Object.class)
			list.addAll(structFields(cls.getSuperclass()));
		for (Field f : cls.getDeclaredFields()) {
			int m = f.getModifiers();
			if (Modifier.isPublic(m) && !Modifier.isStatic(m) && !f.isSynthetic())
				list.add(f);
		}
		return list;
	}

	private static void write(ByteArrayOutputStream os, Object obj, ByteOrder order) throws IOException {
		try {
			for (Field f : structFields(obj.getClass())) {
				Class<?> t = f.getType();
				Object v = f.get(obj);
				if (t.isArray()) {
					if (v == null)
						throw new IOException("array field without length: " + f.getName());
					for (int i = 0; i < Array.getLength(v); i++)
						writeValue(os, t.getComponentType(), Array.get(v, i), order);
				} else {
					writeValue(os, t, v, order);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IOException(e);
		}
	}

	private static void writeValue(ByteArrayOutputStream os, Class<?> t, Object v, ByteOrder order) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(8).order(order);
		if (t == byte.class) b.put((Byte) v);
		else if (t == boolean.class) b.put((byte) (((Boolean) v) ? 1 : 0));
		else if (t == short.class) b.putShort((Short) v);
		else if (t == char.class) b.putChar((Character) v);
		else if (t == int.class) b.putInt((Integer) v);
		else if (t == float.class) b.putFloat((Float) v);
		else if (t == long.class) b.putLong((Long) v);
		else if (t == double.class) b.putDouble((Double) v);
		else {
			if (v == null) { 	// a nested struct not set yet packs as zeros
				try {
					v = t.getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IOException(e);
				}
			}
			write(os, v, order);
			return;
		}
		os.write(b.array(), 0, b.position());
	}
}
