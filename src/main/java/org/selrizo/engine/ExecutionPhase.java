package org.selrizo.engine;

/**
 * The step a {@link TaskExecution} is in.
 */
public enum ExecutionPhase {
	
	startup, transformation, difference, writeout
	
}
