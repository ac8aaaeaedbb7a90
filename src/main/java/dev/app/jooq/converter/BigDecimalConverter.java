/*
 * Converts a database Double to BigDecimal and back, keeping null as null; BigDecimal.valueOf uses
 * the double's shortest decimal form, so 0.1 stays 0.1, while doubleValue may round long decimals.
 */
package dev.app.jooq.converter;

import java.math.BigDecimal;
import java.util.Objects;

import org.jooq.Converter;

public class BigDecimalConverter implements Converter<Double, BigDecimal> {

	@Override
	public BigDecimal from(Double databaseObject) {
		return Objects.isNull(databaseObject) ? null : BigDecimal.valueOf(databaseObject);
	}

	@Override
	public Double to(BigDecimal userObject) {
		return Objects.isNull(userObject) ? null : userObject.doubleValue();
	}

	@Override
	public Class<Double> fromType() {
		return Double.class;
	}

	@Override
	public Class<BigDecimal> toType() {
		return BigDecimal.class;
	}
}
