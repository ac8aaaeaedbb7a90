package dev.app.datasource.builder;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import dev.app.datasource.config.DataSourceConfig;

import javax.sql.DataSource;

import net.ttddyy.dsproxy.listener.logging.SLF4JLogLevel;
import net.ttddyy.dsproxy.support.ProxyDataSourceBuilder;

/**
 * Builds a HikariCP pool on the config's url, username and password, behind a proxy that logs
 * every statement with its parameters.
 */
public class TraceableDataSourceBuilder implements DataSourceBuilder {

	private final DataSourceConfig dataSourceConfig;

	public TraceableDataSourceBuilder(DataSourceConfig dataSourceConfig) {
		this.dataSourceConfig = dataSourceConfig;
	}

	@Override
	public DataSource build() {
		HikariConfig hikariConfig = new HikariConfig();
		hikariConfig.setJdbcUrl(dataSourceConfig.url());
		hikariConfig.setUsername(dataSourceConfig.username());
		hikariConfig.setPassword(dataSourceConfig.password());
		return ProxyDataSourceBuilder.create(new HikariDataSource(hikariConfig))
			.logQueryBySlf4j(SLF4JLogLevel.INFO)
			.build();
	}
}
