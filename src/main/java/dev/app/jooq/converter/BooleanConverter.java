/*
 * Maps a Byte column to Boolean and back, keeping null as null; only 1 reads as true, so 0 and 2
 * both read as false, and writes store 1 or 0.
 */
package dev.app.jooq.converter;

import java.util.Objects;

import org.jooq.Converter;

public class BooleanConverter implements Converter<Byte, Boolean> {

	@Override
	public Boolean from(Byte databaseObject) {
		return Objects.isNull(databaseObject) ? null : 1 == databaseObject.byteValue();
	}

	@Override
	public Byte to(Boolean userObject) {
		return userObject == null ? null : userObject ? (byte) 1 : (byte) 0;
	}

	@Override
	public Class<Byte> fromType() {
		return Byte.class;
	}

	@Override
	public Class<Boolean> toType() {
		return Boolean.class;
	}
}
