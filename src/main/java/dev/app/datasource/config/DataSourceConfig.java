package dev.app.datasource.config;

/**
 * What a DataSource needs to connect.
 */
public interface DataSourceConfig {
	String url();
	String username();
	String password();
}
