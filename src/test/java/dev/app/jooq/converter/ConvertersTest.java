/*
 * Unit tests of the converters in this package, checking each direction on sample values and that
 * both directions turn null into null.
 */
package dev.app.jooq.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.TimeZone;

import org.jooq.types.UInteger;
import org.junit.jupiter.api.Test;

class ConvertersTest {

	@Test
	void bigDecimalKeepsTheDecimalDigitsOfADouble() {
		BigDecimalConverter converter = new BigDecimalConverter();
		// BigDecimal equality compares scale too, so the result must be exactly 0.1 with scale 1,
		// not the long binary expansion of the double.
		assertEquals(new BigDecimal("0.1"), converter.from(0.1));
		assertEquals(0.1, converter.to(new BigDecimal("0.1")));
		// Going back to double keeps only what a double can hold: twenty 3s become sixteen.
		assertEquals(0.3333333333333333, converter.to(new BigDecimal("0.33333333333333333333")));
		assertNull(converter.from(null));
		assertNull(converter.to(null));
	}

	@Test
	void booleanIsTrueOnlyForOne() {
		BooleanConverter converter = new BooleanConverter();
		assertTrue(converter.from((byte) 1));
		assertFalse(converter.from((byte) 0));
		// Any byte other than 1, including 2 and -1, reads as false.
		assertFalse(converter.from((byte) 2));
		assertFalse(converter.from((byte) -1));
		assertEquals((byte) 1, converter.to(true));
		assertEquals((byte) 0, converter.to(false));
		assertNull(converter.from(null));
		assertNull(converter.to(null));
	}

	@Test
	void dateIsCopiedBothWays() {
		DateConverter converter = new DateConverter();
		Date date = Date.valueOf("2024-02-29");
		assertEquals(date, converter.from(date));
		// assertNotSame needs a new Date in each direction, so changing the returned object cannot
		// change the one passed in.
		assertNotSame(date, converter.from(date));
		assertEquals(date, converter.to(date));
		assertNotSame(date, converter.to(date));
		assertNull(converter.from(null));
		assertNull(converter.to(null));
	}

	@Test
	void unsignedIntegerAboveIntMaxWrapsToNegative() {
		IntegerConverter converter = new IntegerConverter();
		assertEquals(42, converter.from(UInteger.valueOf(42)));
		// 4294967295 is 2^32 - 1, the largest unsigned 32-bit value; all 32 bits set, read as a
		// signed int, give -1.
		assertEquals(-1, converter.from(UInteger.valueOf(4294967295L)));
		assertEquals(UInteger.valueOf(42), converter.to(42));
		assertNull(converter.from(null));
		assertNull(converter.to(null));
	}

	@Test
	void localDateKeepsYearMonthAndDay() {
		LocalDateConverter converter = new LocalDateConverter();
		assertEquals(LocalDate.of(2024, 2, 29), converter.from(Date.valueOf("2024-02-29")));
		assertEquals(Date.valueOf("2024-02-29"), converter.to(LocalDate.of(2024, 2, 29)));
		assertNull(converter.from(null));
		assertNull(converter.to(null));
	}

	@Test
	void epochMillisAreReadInTheDefaultZone() {
		MillisToLocalDateTimeConverter converter = new MillisToLocalDateTimeConverter();
		TimeZone defaultZone = TimeZone.getDefault();
		try {
			// Results depend on the JVM default zone, so each case sets it and the finally block
			// restores it for other tests.
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			assertEquals(LocalDateTime.of(1970, 1, 1, 0, 0), converter.from(0L));
			// 1 second plus 234,000,000 nanoseconds at the epoch gives 1234 millis.
			assertEquals(1234L, converter.to(LocalDateTime.of(1970, 1, 1, 0, 0, 1, 234_000_000)));

			TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
			// At GMT+02:00 epoch millis 0 is 02:00 local time, and 02:00 maps back to 0.
			assertEquals(LocalDateTime.of(1970, 1, 1, 2, 0), converter.from(0L));
			assertEquals(0L, converter.to(LocalDateTime.of(1970, 1, 1, 2, 0)));
			assertNull(converter.from(null));
			assertNull(converter.to(null));
		} finally {
			TimeZone.setDefault(defaultZone);
		}
	}
}
