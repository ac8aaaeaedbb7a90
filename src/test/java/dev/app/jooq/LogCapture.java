/*
 * Attaches itself to the Log4j root logger configuration when constructed and keeps events whose
 * logger name equals the given one exactly. Tests read the formatted messages of one level through
 * messages and detach it with close, usually in try-with-resources.
 */
package dev.app.jooq;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;

/**
 * Collects what one logger writes while it is open.
 */
public class LogCapture extends AbstractAppender implements AutoCloseable {
	private final String loggerName;
	private final List<LogEvent> events = new CopyOnWriteArrayList<>();

	public LogCapture(String loggerName) {
		// The name "capture" is what close removes it by; there is no filter or layout, and
		// exceptions thrown while appending are ignored.
		super("capture", null, null, true, Property.EMPTY_ARRAY);
		this.loggerName = loggerName;
		// Started before it is added, since Log4j does not pass events to an appender that is not
		// started.
		start();
		rootConfig().addAppender(this, Level.ALL, null);
	}

	private static LoggerConfig rootConfig() {
		return ((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger();
	}

	@Override
	public void append(LogEvent event) {
		if (loggerName.equals(event.getLoggerName())) {
			// The event is copied because Log4j may reuse a mutable event object once append
			// returns.
			events.add(event.toImmutable());
		}
	}

	public List<String> messages(Level level) {
		return events.stream()
			.filter(event -> event.getLevel() == level)
			.map(event -> event.getMessage().getFormattedMessage())
			.toList();
	}

	@Override
	public void close() {
		rootConfig().removeAppender(getName());
	}
}
