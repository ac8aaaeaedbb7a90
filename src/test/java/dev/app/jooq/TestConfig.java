/*
 * Holds the connection settings and the two schema names the tests pass as their JooqAppConfig.
 * Each factory reads every setting from a system property and falls back to a local default.
 * createAuditedTables loads the audit and person scripts from the classpath and runs them one
 * statement at a time on the given context.
 */
package dev.app.jooq;

import dev.app.jooq.config.JooqAppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jooq.DSLContext;

/**
 * Connection settings of the tests' databases, in one place; system properties override the defaults.
 */
public record TestConfig(String url, String username, String password, String inputSchema, String outputSchema)
	implements JooqAppConfig {

	public static TestConfig postgres(String inputSchema, String outputSchema) {
		return new TestConfig(System.getProperty("pg.url", "jdbc:postgresql://127.0.0.1:5432/test"),
			System.getProperty("pg.user", "postgres"), System.getProperty("pg.password", ""), inputSchema, outputSchema);
	}

	public static TestConfig mariadb() {
		// MariaDB always gets input schema "public" and output schema "test".
		return new TestConfig(System.getProperty("mariadb.url", "jdbc:mariadb://127.0.0.1:3306/test"),
			System.getProperty("mariadb.user", "root"), System.getProperty("mariadb.password", ""), "public", "test");
	}

	/**
	 * Runs the audit schema and the audited person table's script, statement by statement.
	 */
	public static void createAuditedTables(DSLContext dslContext) throws IOException {
		// The audit script runs before the person script.
		for (String script : new String[] {"/audit.sql", "/person.sql"}) {
			try (InputStream in = TestConfig.class.getResourceAsStream(script)) {
				// Splitting on every semicolon needs scripts with no semicolon inside literals or
				// bodies; blank pieces, such as the text after the last semicolon, are skipped.
				for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
					if (!statement.isBlank()) {
						dslContext.execute(statement);
					}
				}
			}
		}
	}
}
