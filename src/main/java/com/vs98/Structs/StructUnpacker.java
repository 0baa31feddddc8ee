/*
 * Reads packed structs field by field from a stream. readObject walks the fields that
 * JavaStruct.structFields lists, and readValue turns each primitive into a fixed-size read or
 * recurses into a nested struct. read pulls exactly n bytes and decodes them in the unpacker's
 * byte order. readCount grows on every successful read, so it spans all readObject calls made on
 * this instance.
 */
package com.vs98.Structs;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Reads one struct after another from a stream (see JavaStruct for the layout rules). */
public class StructUnpacker {
	private final InputStream is;
	private final ByteOrder order;
	/**
	 * Total bytes consumed across every readObject call; JavaStruct.unpack returns it as the size
	 * read.
	 */
	private int readCount;

	public StructUnpacker(InputStream is, ByteOrder order) {
		this.is = is;
		this.order = order;
	}

	/** Bytes read so far. */
	public int getReadCount() {
		return readCount;
	}

	/** Fills the public fields of obj from the next bytes; EOFException when the stream ends first. */
	public void readObject(Object obj) throws IOException {
		try {
			for (Field f : JavaStruct.structFields(obj.getClass())) {
				Class<?> t = f.getType();
				if (t.isArray()) {
					// Arrays are filled in place, so their length comes from the array the object
					// already holds; a null array has no length to read.
					Object arr = f.get(obj);
					if (arr == null)
						throw new IOException("array field without length: " + f.getName());
					Class<?> ct = t.getComponentType();
					for (int i = 0; i < Array.getLength(arr); i++)
						Array.set(arr, i, readValue(ct, Array.get(arr, i)));
				} else {
					// The current value is passed on so that a nested struct that is already set
					// is refilled rather than replaced.
					f.set(obj, readValue(t, f.get(obj)));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IOException(e);
		}
	}

	private Object readValue(Class<?> t, Object old) throws IOException, IllegalAccessException {
		if (t == byte.class) return read(1).get();
		if (t == boolean.class) return read(1).get() != 0;
		if (t == short.class) return read(2).getShort();
		if (t == char.class) return read(2).getChar();
		if (t == int.class) return read(4).getInt();
		if (t == float.class) return read(4).getFloat();
		if (t == long.class) return read(8).getLong();
		if (t == double.class) return read(8).getDouble();
		// Any other type is a nested struct: an existing instance is reused, otherwise one is made
		// with its no-argument constructor.
		Object v = old;
		if (v == null) {
			try {
				v = t.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IOException(e);
			}
		}
		readObject(v);
		return v;
	}

	private ByteBuffer read(int n) throws IOException {
		byte[] b = new byte[n];
		// InputStream.read may return fewer bytes than asked, so this loops until n bytes arrive;
		// -1 before that means the stream ended.
		for (int off = 0; off < n;) {
			int r = is.read(b, off, n - off);
			if (r < 0)
				throw new EOFException();
			off += r;
		}
		// Counted only after all n bytes arrived, so a read that throws adds nothing.
		readCount += n;
		return ByteBuffer.wrap(b).order(order);
	}
}
