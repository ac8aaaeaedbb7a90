package dev.app.jooq.converter;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.TimeZone;

import org.jooq.Converter;

/**
 * Conversion long to LocalDateTime
 */
public class MillisToLocalDateTimeConverter implements Converter<Long, LocalDateTime> {

	/**
	 * Epoch millis are shown in the JVM default zone, e.g. 0 gives 1970-01-01T00:00 when that zone
	 * is UTC; null stays null.
	 */
	@Override
	public LocalDateTime from(Long databaseObject) {
		if (Objects.isNull(databaseObject)) {
			return null;
		}
		Instant instant = Instant.ofEpochMilli(databaseObject);
		return LocalDateTime.ofInstant(instant, TimeZone.getDefault().toZoneId());
	}

	/**
	 * Uses the same default zone as from, so changing the JVM zone shifts the stored values.
	 */
	@Override
	public Long to(LocalDateTime userObject) {
		if (Objects.isNull(userObject)) {
			return null;
		}
		ZonedDateTime zonedDateTime = userObject.atZone(ZoneId.systemDefault());
		return zonedDateTime.toInstant().toEpochMilli();
	}

	@Override
	public Class<Long> fromType() {
		return Long.class;
	}

	@Override
	public Class<LocalDateTime> toType() {
		return LocalDateTime.class;
	}
}
