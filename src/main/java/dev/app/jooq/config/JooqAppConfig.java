/*
 * Adds the input and output schema names used for schema render mapping.
 */
package dev.app.jooq.config;

import dev.app.datasource.config.DataSourceConfig;

public interface JooqAppConfig extends DataSourceConfig {
	String inputSchema();
	String outputSchema();
}
