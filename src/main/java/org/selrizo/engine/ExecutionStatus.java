package org.selrizo.engine;

/**
 * The status of a {@link TaskExecution}; completed, failed and stopped are final.
 */
public enum ExecutionStatus {
	
	submitted, started, transformed, modified, completed, failed, stopped;
	
	public boolean isFinal() {
		return this == completed || this == failed || this == stopped;
	}
	
}
