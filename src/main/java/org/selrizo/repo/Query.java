package org.selrizo.repo;

import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QuerySolutionMap;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.selrizo.configuration.QueryConfiguration;

/**
 * A configured CONSTRUCT or DESCRIBE query, evaluated at an {@link Endpoint}.
 */
@RequiredArgsConstructor(staticName = "queryWith")
public class Query {
	
	@NonNull private final QueryConfiguration configuration;
	
	public Model evalAt(Endpoint endpoint) {
		return evalAt(endpoint, Collections.emptyMap(), Collections.emptyList());
	}
	
	/**
	 * Binds each entry to the variable of its name and reads the graphs as FROM graphs.
	 */
	public Model evalAt(Endpoint endpoint, Map<String, RDFNode> bindings, List<String> graphs) {
		com.hp.hpl.jena.query.Query query = QueryFactory.create(configuration.expression());
		graphs.forEach(query::addGraphURI);
		
		QuerySolutionMap binding = new QuerySolutionMap();
		bindings.forEach(binding::add);
		
		QueryExecution execution = endpoint.executionFor(query);
		try {
			execution.setInitialBinding(binding);
			return query.isDescribeType() ? execution.execDescribe() : execution.execConstruct();
		}
		finally {
			execution.close();
		}
	}
	
}
