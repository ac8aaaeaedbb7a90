/*
 * Times each jOOQ execution between executeStart and executeEnd. When it runs longer than the
 * threshold it logs a warning with seconds and milliseconds, and every execution with something to
 * render is also logged at debug level. The start time is kept in one instance field, so both
 * callbacks must reach the same instance in pairs.
 */
package dev.app.jooq.listener;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.ExecuteContext;
import org.jooq.ExecuteListener;
import org.jooq.impl.DSL;

public class JooqSlowQueryListener implements ExecuteListener {
	private static final Logger logger = LogManager.getLogger();
	private static final long MILLIS_PER_SECOND = 1000;
	private final long slowQueryThresholdMillis;
    private transient long timeWatch;

    public JooqSlowQueryListener(long slowQueryThresholdMillis) {
        this.slowQueryThresholdMillis = slowQueryThresholdMillis;
    }
	
    @Override
    public void executeStart(ExecuteContext executeContext) {
        timeWatch = System.currentTimeMillis();
    }       

    @Override
    public void executeEnd(ExecuteContext executeContext){
        String rendered = getRenderedQuery(executeContext);
        if (rendered != null) {
            long executionTime = System.currentTimeMillis() - timeWatch;

            if (executionTime > slowQueryThresholdMillis) {
                // For example, 1750 ms gives 1 second and 750 milliseconds.
                long seconds  = executionTime / MILLIS_PER_SECOND;
                long milliseconds = executionTime % MILLIS_PER_SECOND;

                logger.warn("Slow JOOQ query [{} seconds, {} milliseconds].\nUse Explain to optimize rows in query: {}", 
                    seconds, 
                    milliseconds, 
                    rendered);
                
            }

            logger.debug(rendered);
        }
    }

    private String getRenderedQuery(ExecuteContext executeContext) {
        String rendered;
        Configuration configuration = executeContext.configuration();
        // Uses the execution's dialect and formatted output. Queries and routines are rendered
        // with bind values inlined and plain SQL is used as given, while absent or empty SQL
        // yields null, so nothing is timed or logged.
        DSLContext dslContext = DSL.using(executeContext.dialect(), configuration.settings().withRenderFormatted(true));
        if (executeContext.query() != null) {
            rendered = dslContext.renderInlined(executeContext.query());
        } else if (executeContext.routine() != null) {
            rendered = dslContext.renderInlined(executeContext.routine());
        } else if (executeContext.sql() != null && !Objects.requireNonNull(executeContext.sql()).isEmpty()) {
            rendered = executeContext.sql();
        } else {
            rendered = null;
        }
        return rendered;
    }	
}
