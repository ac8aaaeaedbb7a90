/*
 * Converts unsigned UInteger column values to Integer through intValue and back through
 * UInteger.valueOf, keeping null as null; fromType and toType tell jOOQ which two types it binds.
 */
package dev.app.jooq.converter;

import java.util.Objects;

import org.jooq.Converter;
import org.jooq.types.UInteger;

public class IntegerConverter implements Converter<UInteger, Integer> {

	@Override
	public Integer from(UInteger databaseObject) {
		return Objects.isNull(databaseObject) ? null : databaseObject.intValue();
	}

	@Override
	public UInteger to(Integer userObject) {
		return Objects.isNull(userObject) ? null : UInteger.valueOf(userObject);
	}

	@Override
	public Class<UInteger> fromType() {
		return UInteger.class;
	}

	@Override
	public Class<Integer> toType() {
		return Integer.class;
	}
}
