package org.selrizo.repo;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;

/**
 * Anything a SPARQL query can be executed against.
 */
public interface QueryTarget {
	
	QueryExecution executionFor(Query query);
	
}
