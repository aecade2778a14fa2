package org.selrizo.repo.impl.memory;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.DatasetFactory;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.sparql.core.DatasetDescription;
import com.hp.hpl.jena.sparql.core.DynamicDatasets;
import com.hp.hpl.jena.sparql.core.Quad;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;

import org.selrizo.configuration.EndpointConfiguration;
import org.selrizo.configuration.GraphConfiguration;
import org.selrizo.repo.Endpoint;

/**
 * An {@link Endpoint} in memory: the model is its default graph, and named graphs live beside it.
 * <p>
 * A query with FROM or FROM NAMED graphs sees just those; any other query sees the default graph
 * together with every named graph as its default graph, and each named graph by its name.
 */
public class MemoryEndpoint implements Endpoint {
	
	@Getter private final EndpointConfiguration configuration;
	private final Dataset dataset = DatasetFactory.createMem();
	
	public MemoryEndpoint(@NonNull Model model, String name) {
		this.configuration = EndpointConfiguration.endpoint(name, null);
		dataset.setDefaultModel(model);
	}
	
	@Override
	public QueryExecution executionFor(Query query) {
		DatasetDescription description = DatasetDescription.create(query);
		if (description == null) {
			List<String> graphs = new ArrayList<>();
			dataset.listNames().forEachRemaining(graphs::add);
			description = DatasetDescription.create(graphs, graphs);
			description.addDefaultGraphURI(Quad.defaultGraphIRI.getURI());
		}
		return QueryExecutionFactory.create(query, DynamicDatasets.dynamicDataset(description, dataset, false));
	}
	
	@Override
	public void create(GraphConfiguration graph, Model model) {
		dataset.replaceNamedModel(graph.uri(), ModelFactory.createDefaultModel().add(model));
	}
	
	@Override
	public void addTo(String graph, Model model) {
		dataset.getNamedModel(graph).add(model);
	}
	
	@Override
	public void removeFrom(String graph, Model model) {
		dataset.getNamedModel(graph).remove(model);
	}
	
	@Override
	public Model get(String graph) {
		return ModelFactory.createDefaultModel().add(dataset.getNamedModel(graph));
	}
	
	@Override
	public void close() {
		dataset.close();
	}
	
}
