/*
 * After jOOQ inserts or updates a record whose class implements AuditableRecord, writes a revision
 * row to "audit" with a sequence id, the updatedBy user and epoch millis. It then copies the row
 * into "audit_" plus the table name, tagged with REVTYPE and REV. On update, the latest earlier
 * audit row for the same id gets REVEND set to the new revision, so each entity's history forms
 * revision ranges. Records with a null "id" are skipped.
 */
package dev.app.jooq.listener;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static java.util.Objects.requireNonNull;
import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.function;
import static org.jooq.impl.DSL.table;
import static org.jooq.impl.SQLDataType.BIGINT;

import dev.app.jooq.audit.AuditableRecord;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.RecordContext;
import org.jooq.RecordListener;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.TableRecord;
import org.jooq.impl.DSL;

/**
 * Inserts records to "audit" table after insert or update data event
 */
public class AuditRecordListener implements RecordListener {
	/**
	 * Stored in REVTYPE; an update that finds no earlier audit row is also written with this
	 * value.
	 */
	private static final byte INSERT = 0;
	private static final byte UPDATE = 1;
		
	@Override
	public void insertEnd(RecordContext recordContext) {
		DSLContext dslContext = recordContext.dsl();
		// The cast throws ClassCastException for a record that is not a TableRecord, before the
		// AuditableRecord check runs.
		TableRecord<?> tableRecord = (TableRecord<?>) recordContext.record();
		if (tableRecord instanceof AuditableRecord) {
			createAuditRecord((TableRecord<?> & AuditableRecord) tableRecord, dslContext);		
		}
	}

	@Override
	public void updateEnd(RecordContext recordContext) {
		DSLContext dslContext = recordContext.dsl();
		TableRecord<?> tableRecord = (TableRecord<?>) recordContext.record();
		if (tableRecord instanceof AuditableRecord) {
			updateAuditRecord((TableRecord<?> & AuditableRecord) tableRecord, dslContext);
		}
	}
	
	private <T extends TableRecord<?> & AuditableRecord> void createAuditRecord(T record, DSLContext dslContext) {
		if (nonNull(record.getValue("id"))) {
			Integer revId = createRev(record.getUpdatedBy(), dslContext);
			String tableName = record.getTable().getName();
			Map<String, Object> fields = record.intoMap();
			fields.put("REVTYPE", INSERT);
			fields.put("REV", revId);
			// Names that the record knows keep their typed field, while REVTYPE, REV and the rest
			// become plain named fields; each value is looked up again by the field's name.
			Map<Field<?>, Object> fieldMap = fields.keySet().stream()
				.map(s -> Optional.<Field<?>>ofNullable(record.field(s)).orElseGet(() -> DSL.field(s)))
				.collect(HashMap::new, (m,v)-> m.put(v, fields.get(v.getName())), HashMap::putAll);
			dslContext.insertInto(table("audit_" + tableName)).set(fieldMap).execute();
		}
	}
	
	private <T extends TableRecord<?> & AuditableRecord> void updateAuditRecord(T record, DSLContext dslContext) {


		if (nonNull(record.getValue("id"))) {
			String tableName = record.getTable().getName();
			Table<Record> audTable = table("audit_" + tableName);
			Condition idEq = field("id", Long.class).eq(record.getValue("id", Long.class));
			// Latest audit row for this id by highest REV; limit 1 keeps fetchOne from failing
			// when the history has several rows.
			Record prevAudRecord = dslContext.selectFrom(audTable).where(idEq).orderBy(field("REV").desc()).limit(1).fetchOne();
		
			// In case no previous audit record exists,
			// a new audit record of insert type is created
			if (isNull(prevAudRecord)) {
				createAuditRecord(record, dslContext);
				return;
			}
			
			Integer revId = createRev(record.getUpdatedBy(), dslContext);

			// Fetch original record value by primary key 
			List<? extends TableField<?, ?>> primaryKeyFields = requireNonNull(record.getTable().getPrimaryKey()).getFields();
			Condition condition = primaryKeyFields.stream()
				.map(field -> eqCondition(field, record))
				.reduce(DSL::and)
				.orElseThrow(() -> new IllegalStateException("Table doesn't contain primary key"));
			// The row is read again from the database, not taken from the in-memory record;
			// fetchSingle throws unless exactly one row matches.
			TableRecord<?> originalRecord = dslContext.fetchSingle(record.getTable(), condition);
			
			Map<String, Object> fields = originalRecord.intoMap();
			
			fields.put("REVTYPE", UPDATE);
			fields.put("REV", revId);

			Map<Field<?>, Object> fieldMap = fields.keySet().stream()
				.map(s -> Optional.<Field<?>>ofNullable(originalRecord.field(s)).orElseGet(() -> DSL.field(s)))
				.collect(HashMap::new, (m,v)-> m.put(v, fields.get(v.getName())), HashMap::putAll);
			dslContext.insertInto(audTable).set(fieldMap).execute();
			// Runs after the new audit row is inserted. Matching both REV and id touches only this
			// entity's previous row: if that row has REV 7 and the new revision is 12, it gets
			// REVEND 12.
			Condition revEq = DSL.field("REV").eq(prevAudRecord.getValue("REV"));
			dslContext.update(audTable).set(field("REVEND"), revId).where(revEq).and(idEq).execute();
		}

	}
	

	private <R extends Record, K> Condition eqCondition(TableField<R, K> field, Record record) {
		return field.eq(record.get(field));
	}

	private Integer createRev(Long userId, DSLContext dslContext) {
		Integer revId = generateId(dslContext);
		dslContext.insertInto(table("audit"))
			.set(field("id"), revId)
			.set(field("user_id"), userId)
			.set(field("timestamp"), new Date().getTime())
			.execute();
		return revId;
	}

	private Integer generateId(DSLContext dslContext) {
		// Calls the hibernate_sequence_nextval database function and converts its BIGINT result to
		// Integer.
		return dslContext.select(
			function("hibernate_sequence_nextval", BIGINT))
			.fetchOneInto(Integer.class);
	}

}
