/*
 * Lets callers choose how a DataSource is made, through one build method.
 */
package dev.app.datasource.builder;

import javax.sql.DataSource;

public interface DataSourceBuilder {
	DataSource build();
}
