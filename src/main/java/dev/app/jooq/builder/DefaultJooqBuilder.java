/*
 * Builds a jOOQ DSLContext from an application config. A data source builder supplies connections,
 * and chained with-methods change this builder and return it, collecting the dialect and the
 * execute and record listener providers. build() then derives a configuration that maps schemas at
 * render time and renders formatted SQL, so the with-methods must run before build().
 */
package dev.app.jooq.builder;

import dev.app.datasource.builder.DataSourceBuilder;
import dev.app.datasource.builder.TraceableDataSourceBuilder;
import dev.app.jooq.config.JooqAppConfig;
import dev.app.jooq.listener.JooqSlowQueryListener;
import dev.app.jooq.listener.StatisticsListener;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.jooq.Configuration;
import org.jooq.ConnectionProvider;
import org.jooq.DSLContext;
import org.jooq.ExecuteListener;
import org.jooq.ExecuteListenerProvider;
import org.jooq.RecordListener;
import org.jooq.RecordListenerProvider;
import org.jooq.SQLDialect;
import org.jooq.conf.MappedSchema;
import org.jooq.conf.RenderMapping;
import org.jooq.conf.Settings;
import org.jooq.impl.DataSourceConnectionProvider;
import org.jooq.impl.DefaultConfiguration;
import org.jooq.impl.DefaultDSLContext;
import org.jooq.impl.DefaultExecuteListenerProvider;
import org.jooq.impl.DefaultRecordListenerProvider;

public class DefaultJooqBuilder {

	/**
	 * Handed to JooqSlowQueryListener, which warns only when a query runs strictly longer than
	 * this: 501 ms is reported, 500 ms is not.
	 */
	private static final long SLOW_QUERY_THRESHOLD_MILLIS = 500;
	
	private final JooqAppConfig jooqAppConfig;
	private final DataSourceBuilder dataSourceBuilder;
	private SQLDialect sqlDialect = SQLDialect.POSTGRES;
	/**
	 * Null until withProviders or withDefaultProviders runs; each of them replaces the whole array
	 * rather than adding to it.
	 */
	private ExecuteListenerProvider[] providers;
	private RecordListenerProvider[] recordListenerProviders;

	private DefaultJooqBuilder(JooqAppConfig jooqAppConfig) {
		this.jooqAppConfig = jooqAppConfig;
		this.dataSourceBuilder = new TraceableDataSourceBuilder(jooqAppConfig);
	}	

	private DefaultJooqBuilder(JooqAppConfig jooqAppConfig, DataSourceBuilder dataSourceBuilder) {
		this.jooqAppConfig = jooqAppConfig;
		this.dataSourceBuilder = dataSourceBuilder;
	}	

	/**
	 * Returns a builder of {@link org.jooq.DSLContext} with default {@link DataSource} and default datasource proxy
	 * @param jooqAppConfig - jooq application configuration
	 * @see TraceableDataSourceBuilder
	 */
	public static DefaultJooqBuilder of(JooqAppConfig jooqAppConfig) {
		return new DefaultJooqBuilder(jooqAppConfig);
	}

	/**
	 * Returns a builder of {@link org.jooq.DSLContext} with custom {@link DataSource}
	 * @param jooqAppConfig - jooq application configuration
	 * @param dataSourceBuilder - custom datasource builder
	 * @see DataSourceBuilder
	 */
	public static DefaultJooqBuilder of(JooqAppConfig jooqAppConfig, DataSourceBuilder dataSourceBuilder) {
		return new DefaultJooqBuilder(jooqAppConfig, dataSourceBuilder);
	}

	public DefaultJooqBuilder withSqlDialect(SQLDialect sqlDialect) {
		this.sqlDialect = sqlDialect;
		return this;
	}	

	public DefaultJooqBuilder withProviders(ExecuteListenerProvider ... providers) {
		// The caller's providers come first and the statistics and slow-query defaults are
		// appended, so two providers give four entries and an empty call gives just the two
		// defaults.
		this.providers = Stream.concat(Stream.of(providers), Stream.of(defaultProviders())).collect(Collectors.toList()).toArray(new ExecuteListenerProvider[0]);
		return this;
	}		

	public DefaultJooqBuilder withRecordListeners(RecordListener ... recordListeners) {
		// Each listener is wrapped in its own provider; a later call replaces the earlier set.
		this.recordListenerProviders = DefaultRecordListenerProvider.providers(recordListeners);
		return this;
	}		

	public DefaultJooqBuilder withDefaultProviders() {
		this.providers = defaultProviders();
		return this;
	}	
	
	public DSLContext build() {
		// Each call derives a new configuration and asks the data source builder for a new
		// DataSource.
		return new DefaultDSLContext(jooqConfig());
	}

	private DataSource dataSource() {
		return dataSourceBuilder.build();
	}	

	private Configuration jooqConfig() {
		// Rendered SQL names the output schema wherever queries refer to the input schema.
		Settings settings = new Settings()
			.withRenderMapping(new RenderMapping()
			.withSchemata(new MappedSchema()
				.withInput(jooqAppConfig.inputSchema())
				.withOutput(jooqAppConfig.outputSchema())))
			.withRenderFormatted(Boolean.TRUE);

		// Each derive returns a new configuration with that one part replaced, so the chain yields
		// a single configuration carrying all five parts.
		return new DefaultConfiguration()
			.derive(connectionProvider())
			.derive(providers)
			.derive(sqlDialect)
			.derive(settings)
			.derive(recordListenerProviders);
	}

	private ConnectionProvider connectionProvider() {
		return new DataSourceConnectionProvider(dataSource());
	}

	private ExecuteListenerProvider[] defaultProviders() {
		// New listener instances are created per call, so each withProviders or
		// withDefaultProviders call gets its own slow-query timer.
		return DefaultExecuteListenerProvider.providers(new ExecuteListener[] {
			new StatisticsListener(),
			new JooqSlowQueryListener(SLOW_QUERY_THRESHOLD_MILLIS)});
	}
		
}
