/*
 * Converts between java.sql.Date and LocalDate with toLocalDate and Date.valueOf, which both work
 * on year, month and day in the JVM default zone, so no time of day is carried; null stays null.
 */
package dev.app.jooq.converter;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Objects;

import org.jooq.Converter;

public class LocalDateConverter implements Converter<Date, LocalDate> {

	@Override
	public LocalDate from(Date databaseObject) {
		return Objects.isNull(databaseObject) ? null : databaseObject.toLocalDate();
	}

	@Override
	public Date to(LocalDate userObject) {
		return Objects.isNull(userObject) ? null : Date.valueOf(userObject);
	}

	@Override
	public Class<Date> fromType() {
		return Date.class;
	}

	@Override
	public Class<LocalDate> toType() {
		return LocalDate.class;
	}
}
