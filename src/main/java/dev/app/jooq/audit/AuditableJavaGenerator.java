package dev.app.jooq.audit;

import org.jooq.codegen.JavaGenerator;
import org.jooq.codegen.JavaWriter;
import org.jooq.meta.TableDefinition;

/**
 * {@link JavaGenerator} that adds an {@code updatedBy} field with getter and setter to generated table records,
 * as required by {@link AuditableRecord}
 */
public class AuditableJavaGenerator extends JavaGenerator {

	/**
	 * Runs for every table, so every generated record gets a plain Java field, not a table column,
	 * that holds the updating user's id.
	 */
	@Override
	protected void generateRecordClassFooter(TableDefinition table, JavaWriter out) {
		out.println();

		// Add a nullable Long field
		out.tab(1).println("private Long updatedBy;");
		out.tab(1).println("");

		// Provide a getter
		out.tab(1).println("public Long getUpdatedBy() {");
		out.tab(2).println("return updatedBy;");
		out.tab(1).println("}");

		out.tab(1).println("");

		// Provide a setter
		out.tab(1).println("public void setUpdatedBy(Long updatedBy) {");
		out.tab(2).println("this.updatedBy = updatedBy;");
		out.tab(1).println("}");
	}	

}
