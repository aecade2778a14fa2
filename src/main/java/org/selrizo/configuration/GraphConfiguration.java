package org.selrizo.configuration;

import lombok.NonNull;
import lombok.Value;

/**
 * Describes a named graph that an endpoint creates.
 */
@Value(staticConstructor = "graph")
public class GraphConfiguration {
	
	@NonNull String uri;
	
}
