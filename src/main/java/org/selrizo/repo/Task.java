package org.selrizo.repo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.vocabulary.DCTerms;

import java.util.List;

import lombok.Value;

/**
 * A transformation of source graphs that is published as, added to or removed from a target graph.
 */
@Value
public class Task {
	
	// publish states the task's creator on the target graph's resource
	public static final Property creator_prop = DCTerms.creator;
	
	public enum Operation { publish, add, remove }
	
	@JsonProperty("uri") String uri;
	@JsonProperty("label") String label;
	@JsonProperty("creator") String creator;
	@JsonProperty("source graphs") List<String> sourceGraphs;
	@JsonProperty("target graph") String targetGraph;
	@JsonProperty("transform query") String transformQuery;
	@JsonProperty("diff query") String diffQuery;
	@JsonProperty("operation") Operation operation;
	
}
