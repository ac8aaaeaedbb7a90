/*
 * Integration tests of DefaultJooqBuilder against PostgreSQL, with input schema app_in and output
 * schema app_out. They check that the default DataSource is a HikariCP pool behind a logging proxy
 * and that queries naming app_in run against app_out. They also check that a caller's DataSource
 * builder and dialect replace the defaults, that custom execute listener providers come before the
 * statistics and slow-query ones, and that only slow statements are logged at WARN.
 */
package dev.app.jooq.builder;

import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.name;
import static org.jooq.impl.DSL.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaxxer.hikari.HikariDataSource;

import dev.app.jooq.LogCapture;
import dev.app.jooq.TestConfig;
import dev.app.jooq.listener.JooqSlowQueryListener;
import dev.app.jooq.listener.StatisticsListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.sql.DataSource;

import net.ttddyy.dsproxy.listener.logging.SLF4JQueryLoggingListener;
import net.ttddyy.dsproxy.support.ProxyDataSource;

import org.apache.logging.log4j.Level;
import org.jooq.DSLContext;
import org.jooq.ExecuteContext;
import org.jooq.ExecuteListener;
import org.jooq.ExecuteType;
import org.jooq.SQLDialect;
import org.jooq.impl.DataSourceConnectionProvider;
import org.jooq.impl.DefaultExecuteListenerProvider;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

class DefaultJooqBuilderTest {
	private static final TestConfig CONFIG = TestConfig.postgres("app_in", "app_out");

	/**
	 * The cast needs the builder to install a DataSourceConnectionProvider and fails with
	 * ClassCastException otherwise.
	 */
	private static DataSource dataSourceOf(DSLContext dsl) {
		return ((DataSourceConnectionProvider) dsl.configuration().connectionProvider()).dataSource();
	}

	@Test
	void defaultDataSourceIsPooledTracedAndRendersTheOutputSchema() {
		DSLContext dsl = DefaultJooqBuilder.of(CONFIG).build();
		// The table exists only in app_out; the query below names app_in, so it can only find the
		// row if the schema is mapped when SQL is rendered.
		dsl.execute("create schema if not exists app_out");
		dsl.execute("create table if not exists app_out.item (id int, name text)");
		// Truncating first leaves exactly one row with id 7 on a rerun, so fetchSingle does not
		// fail on duplicates.
		dsl.execute("truncate app_out.item");
		dsl.execute("insert into app_out.item values (7, 'seven')");

		try (LogCapture proxyLog = new LogCapture(SLF4JQueryLoggingListener.class.getName())) {
			String itemName = dsl.select(field(name("app_in", "item", "name"), String.class))
				.from(table(name("app_in", "item")))
				.where(field(name("app_in", "item", "id")).eq(7))
				.fetchSingle().value1();

			assertEquals("seven", itemName);
			// The proxy logs each statement at INFO with its bind values; the newlines before from
			// and where show formatted SQL. On failure every captured message is printed.
			assertTrue(proxyLog.messages(Level.INFO).stream()
				.anyMatch(message -> message.contains("\nfrom \"app_out\".\"item\"\nwhere") && message.contains("Params:[(7)]")),
				proxyLog.messages(Level.INFO).toString());
		}
		assertEquals(SQLDialect.POSTGRES, dsl.dialect());
		// The pool is reached through getDataSource because the proxy wraps it.
		assertInstanceOf(HikariDataSource.class, ((ProxyDataSource) dataSourceOf(dsl)).getDataSource());
	}

	@Test
	void callersDataSourceBuilderAndDialectAreUsed() {
		PGSimpleDataSource callersDataSource = new PGSimpleDataSource();
		callersDataSource.setUrl(CONFIG.url());
		callersDataSource.setUser(CONFIG.username());
		callersDataSource.setPassword(CONFIG.password());

		// The lambda is the DataSourceBuilder. MARIADB changes only the dialect; the connection
		// still goes to PostgreSQL, where select 1 works the same.
		DSLContext dsl = DefaultJooqBuilder.of(CONFIG, () -> callersDataSource).withSqlDialect(SQLDialect.MARIADB).build();

		assertSame(callersDataSource, dataSourceOf(dsl));
		assertEquals(1, dsl.fetchValue("select 1"));
		assertEquals(SQLDialect.MARIADB, dsl.dialect());
	}

	@Test
	void customProvidersRunFirstAndTheDefaultsAreKept() throws ReflectiveOperationException {
		List<ExecuteType> customRuns = new ArrayList<>();
		ExecuteListener custom = new ExecuteListener() {
			@Override
			public void executeStart(ExecuteContext executeContext) {
				customRuns.add(executeContext.type());
			}
		};
		DSLContext dsl = DefaultJooqBuilder.of(CONFIG).withProviders(new DefaultExecuteListenerProvider(custom)).build();

		// STATISTICS is a static map shared with every context built in the same JVM, so the count
		// is compared with this snapshot, not with zero.
		int before = executions(ExecuteType.READ);
		dsl.fetchValue("select 1");
		dsl.fetchValue("select 2");

		assertEquals(List.of(ExecuteType.READ, ExecuteType.READ), customRuns);
		assertEquals(before + 2, executions(ExecuteType.READ));
		// The array order is the order listeners run: the custom provider first, then the two
		// defaults.
		assertEquals(List.of(custom.getClass(), StatisticsListener.class, JooqSlowQueryListener.class),
			Stream.of(dsl.configuration().executeListenerProviders()).map(provider -> provider.provide().getClass()).toList());
	}

	@Test
	void onlyStatementsSlowerThan500MillisAreLoggedAtWarn() {
		DSLContext dsl = DefaultJooqBuilder.of(CONFIG).withDefaultProviders().build();
		try (LogCapture slowLog = new LogCapture(JooqSlowQueryListener.class.getName())) {
			dsl.fetchValue("select 1");
			assertEquals(List.of(), slowLog.messages(Level.WARN));

			// pg_sleep(0.6) takes about 600 ms, above the 500 ms threshold, while select 1 stays
			// below it.
			dsl.execute("select pg_sleep(0.6)");
			List<String> warnings = slowLog.messages(Level.WARN);
			assertEquals(1, warnings.size());
			// 600 ms shows as 0 seconds, so the seconds figure is truncated, not rounded.
			assertTrue(warnings.get(0).startsWith("Slow JOOQ query [0 seconds, "), warnings.get(0));
			assertTrue(warnings.get(0).endsWith("select pg_sleep(0.6)"), warnings.get(0));
		}
	}

	@SuppressWarnings("unchecked")
	private static int executions(ExecuteType type) throws ReflectiveOperationException {
		// Reads the private static field by reflection; getOrDefault gives 0 before the first
		// statement of that type is counted.
		java.lang.reflect.Field statistics = StatisticsListener.class.getDeclaredField("STATISTICS");
		statistics.setAccessible(true);
		return ((Map<ExecuteType, Integer>) statistics.get(null)).getOrDefault(type, 0);
	}
}
