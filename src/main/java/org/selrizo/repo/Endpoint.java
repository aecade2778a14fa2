package org.selrizo.repo;

import com.hp.hpl.jena.rdf.model.Model;

import org.selrizo.configuration.EndpointConfiguration;
import org.selrizo.configuration.GraphConfiguration;

/**
 * A store of named graphs that tasks read from and write to.
 */
public interface Endpoint extends QueryTarget {
	
	EndpointConfiguration configuration();
	
	/**
	 * Makes the graph hold the model's triples, replacing what it held.
	 */
	void create(GraphConfiguration graph, Model model);
	
	void addTo(String graph, Model model);
	
	void removeFrom(String graph, Model model);
	
	/**
	 * Returns a copy of the graph's triples.
	 */
	Model get(String graph);
	
	void close();
	
}
