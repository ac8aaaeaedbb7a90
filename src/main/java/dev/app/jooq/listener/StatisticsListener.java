/*
 * Counts execution starts per ExecuteType in one static concurrent map that all instances in the
 * JVM share; merge adds one to each type's count atomically, starting at 1.
 */
package dev.app.jooq.listener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jooq.ExecuteContext;
import org.jooq.ExecuteListener;
import org.jooq.ExecuteType;

public class StatisticsListener implements ExecuteListener {

	private static final Map<ExecuteType, Integer> STATISTICS = new ConcurrentHashMap<>();

	@Override
	public void start(ExecuteContext executeContext) {
		STATISTICS.merge(executeContext.type(), 1, (oldValue, newValue) -> oldValue + 1);
	}

}
