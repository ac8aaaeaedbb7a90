package dev.app.jooq.audit;

/**
 * Interface to record table records to support audit behaviour
 */
public interface AuditableRecord {
	/**
	 * User id written to the audit row's user_id; null when unset.
	 */
	Long getUpdatedBy();
}
