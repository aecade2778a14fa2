package org.selrizo.configuration;

import lombok.NonNull;
import lombok.Value;

/**
 * A named SPARQL query and the datasource it is meant for.
 */
@Value(staticConstructor = "query")
public class QueryConfiguration {
	
	@NonNull String name;
	String datasource;
	@NonNull String expression;
	
}
