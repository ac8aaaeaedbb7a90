/*
 * Passes java.sql.Date through both ways, copying each value into a new Date with the same
 * millisecond time so the caller and the record hold separate instances; null stays null.
 */
package dev.app.jooq.converter;

import java.sql.Date;
import java.util.Objects;

import org.jooq.Converter;

public class DateConverter implements Converter<Date, Date> {

	@Override
	public Date from(Date databaseObject) {
		return Objects.isNull(databaseObject) ? null : new Date(databaseObject.getTime());
	}

	@Override
	public Date to(Date userObject) {
		return Objects.isNull(userObject) ? null : new Date(userObject.getTime());
	}

	@Override
	public Class<Date> fromType() {
		return Date.class;
	}

	@Override
	public Class<Date> toType() {
		return Date.class;
	}
}
