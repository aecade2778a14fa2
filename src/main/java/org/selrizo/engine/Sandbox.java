package org.selrizo.engine;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import lombok.Getter;
import lombok.NonNull;

import org.selrizo.configuration.GraphConfiguration;
import org.selrizo.repo.QueryTarget;
import org.selrizo.repo.impl.memory.MemoryEndpoint;

/**
 * A copy of a model, kept in memory so that it can be queried after the model itself is closed.
 * <p>
 * The copy is served as the named graph {@link #graph()} and as the default graph.
 */
public class Sandbox implements QueryTarget {
	
	@Getter private final String graph;
	private final MemoryEndpoint store;
	
	public Sandbox(@NonNull String graph, @NonNull Model model) {
		this.graph = graph;
		this.store = new MemoryEndpoint(ModelFactory.createDefaultModel(), graph);
		store.create(GraphConfiguration.graph(graph), model);
	}
	
	@Override
	public QueryExecution executionFor(Query query) {
		return store.executionFor(query);
	}
	
	public void dispose() {
		store.close();
	}
	
}
