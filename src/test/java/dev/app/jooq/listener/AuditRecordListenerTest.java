/*
 * Integration tests of AuditRecordListener on MariaDB, through one shared context that has the
 * listener and the tables from TestConfig. Each test stores person records, then reads their
 * copies in audit_person and the matching audit rows. It checks revision type, copied name, REVEND
 * and the user taken from updatedBy.
 */
package dev.app.jooq.listener;

import static dev.app.jooq.generated.Tables.PERSON;
import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.app.jooq.TestConfig;
import dev.app.jooq.builder.DefaultJooqBuilder;
import dev.app.jooq.generated.tables.records.PersonRecord;

import java.util.List;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuditRecordListenerTest {
	/**
	 * Built once in createTables and shared; each test works on a new person row, so the results
	 * do not depend on test order.
	 */
	private static DSLContext audited;

	@BeforeAll
	static void createTables() throws Exception {
		audited = DefaultJooqBuilder.of(TestConfig.mariadb())
			.withSqlDialect(SQLDialect.MARIADB)
			.withRecordListeners(new AuditRecordListener())
			.build();
		TestConfig.createAuditedTables(audited);
	}

	/**
	 * store inserts a record that is not yet stored and updates one that is, so two chained calls
	 * give an insert then an update.
	 */
	private static PersonRecord store(PersonRecord person, String name, long updatedBy) {
		person.setName(name);
		person.setUpdatedBy(updatedBy);
		person.store();
		return person;
	}

	private static List<Record> copies(PersonRecord person) {
		// Ordered by REV, so the first copy is the oldest revision.
		return audited.selectFrom(table("audit_person")).where(field("id").eq(person.getId())).orderBy(field("REV")).fetch();
	}

	private static Record revision(Record copy) {
		// fetchSingle fails unless exactly one audit row has the copy's REV.
		return audited.selectFrom(table("audit")).where(field("id").eq(copy.get("REV"))).fetchSingle();
	}

	@Test
	void insertWritesARevisionAndAnInsertCopy() {
		long before = System.currentTimeMillis();
		PersonRecord person = store(audited.newRecord(PERSON), "Ann", 42L);

		List<Record> copies = copies(person);
		assertEquals(1, copies.size());
		// REVTYPE 0 marks an insert copy, and REVEND stays null while the copy is the latest.
		assertEquals(0, copies.get(0).get("REVTYPE", Integer.class));
		assertEquals("Ann", copies.get(0).get("name"));
		assertNull(copies.get(0).get("REVEND"));
		Record revision = revision(copies.get(0));
		assertEquals(42L, revision.get("user_id", Long.class));
		long timestamp = revision.get("timestamp", Long.class);
		// The timestamp is in epoch millis and must fall between the time read before store and
		// the time of this check.
		assertTrue(before <= timestamp && timestamp <= System.currentTimeMillis(), "timestamp " + timestamp);
	}

	@Test
	void updateWritesANewRevisionAndEndsThePreviousCopy() {
		PersonRecord person = store(store(audited.newRecord(PERSON), "Ann", 1L), "Bob", 2L);

		List<Record> copies = copies(person);
		assertEquals(2, copies.size());
		Record inserted = copies.get(0);
		Record updated = copies.get(1);
		assertEquals(1, updated.get("REVTYPE", Integer.class));
		assertEquals("Bob", updated.get("name"));
		assertNull(updated.get("REVEND"));
		// The older copy's REVEND is the REV of the revision that replaced it.
		assertEquals(updated.get("REV", Integer.class), inserted.get("REVEND", Integer.class));
		assertEquals(2L, revision(updated).get("user_id", Long.class));
	}

	@Test
	void updateWithoutEarlierCopyWritesAnInsertCopy() {
		// This context has no audit listener, so its insert leaves no copy and the audited update
		// below finds no earlier one.
		DSLContext unaudited = DefaultJooqBuilder.of(TestConfig.mariadb()).withSqlDialect(SQLDialect.MARIADB).build();
		PersonRecord stored = store(unaudited.newRecord(PERSON), "Cy", 3L);
		PersonRecord person = store(audited.fetchSingle(PERSON, PERSON.ID.eq(stored.getId())), "Dee", 4L);

		List<Record> copies = copies(person);
		assertEquals(1, copies.size());
		// With no earlier copy, the update is recorded as REVTYPE 0, not 1, carrying the updated
		// name.
		assertEquals(0, copies.get(0).get("REVTYPE", Integer.class));
		assertEquals("Dee", copies.get(0).get("name"));
		assertEquals(4L, revision(copies.get(0)).get("user_id", Long.class));
	}
}
