/*
 * Runnable example against MariaDB: builds a context with AuditRecordListener and creates the
 * audited tables. It then stores one person twice with different updatedBy values and prints the
 * audit rows and the audit_person copies for that person's id.
 */
package dev.app.jooq.example;

import static dev.app.jooq.generated.Tables.PERSON;
import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.select;
import static org.jooq.impl.DSL.table;

import dev.app.jooq.TestConfig;
import dev.app.jooq.builder.DefaultJooqBuilder;
import dev.app.jooq.generated.tables.records.PersonRecord;
import dev.app.jooq.listener.AuditRecordListener;

import org.jooq.DSLContext;
import org.jooq.SQLDialect;

/**
 * Stores a generated person record, updates it, and prints its audit trail.
 */
public class AuditExample {

	public static void main(String[] args) throws Exception {
		DSLContext dsl = DefaultJooqBuilder.of(TestConfig.mariadb())
			.withSqlDialect(SQLDialect.MARIADB)
			.withRecordListeners(new AuditRecordListener())
			.build();
		TestConfig.createAuditedTables(dsl);

		PersonRecord person = dsl.newRecord(PERSON);
		person.setName("Ann");
		person.setUpdatedBy(1L);
		// The first store inserts the new record and the second updates it, giving two revisions.
		person.store();
		person.setName("Bob");
		person.setUpdatedBy(2L);
		person.store();

		// Audit rows are picked by the REV values of this person's copies in audit_person.
		System.out.println(dsl.selectFrom(table("audit"))
			.where(field("id").in(select(field("REV")).from(table("audit_person")).where(field("id").eq(person.getId()))))
			.fetch());
		System.out.println(dsl.selectFrom(table("audit_person")).where(field("id").eq(person.getId())).fetch());
	}
}
