/*
 * Serves the triples of one named graph on a query target as RDF models: either one page of the
 * graph's triples or a DESCRIBE of one resource. Each call puts the graph or resource IRI between
 * angle brackets in a SPARQL text, so both first pass through iriref. The query execution is
 * closed once its model is returned or its call throws.
 */
package org.selrizo.engine;

import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.rdf.model.Model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.selrizo.repo.Endpoint;
import org.selrizo.repo.QueryTarget;

@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class ResultAdapter implements Results {
	
	@NonNull private QueryTarget target;
	@NonNull private String graph;
	
	public static ResultAdapter adapt(@NonNull Sandbox box) { return new ResultAdapter(box, box.graph()); }
	public static ResultAdapter adapt(Endpoint ep, String graph) { return new ResultAdapter(ep, graph); }
	
	@Override
	public Model get(int offset, int limit) {
		// Example: offset 100 and limit 50 give a construct over the graph's triples ending
		// "OFFSET 100 LIMIT 50".
		final String exp = String.format("construct {?subject ?predicate ?object} where { graph <%s> {?subject ?predicate ?object}} OFFSET %s LIMIT %s",
				iriref(graph), offset, limit);
		
		QueryExecution execution = target.executionFor(QueryFactory.create(exp));
		try {
			return execution.execConstruct();
		}
		finally {
			if (execution != null) execution.close();
		}
	}

	@Override
	public Model describe(String uri) {
		final String exp = String.format("describe <%s>",  iriref(uri));
		
		QueryExecution execution = target.executionFor(QueryFactory.create(exp));
		try {
			return execution.execDescribe();
		}
		finally {
			if (execution != null) execution.close();
		}
	}

	// content of a SPARQL IRIREF: ([^<>"{}|^`\]-[#x00-#x20])*
	private static String iriref(String iri) {
		if (iri == null) throw new IllegalArgumentException("missing IRI");
		for (int i = 0; i < iri.length(); i++) {
			char c = iri.charAt(i);
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0)
				throw new IllegalArgumentException("invalid IRI: " + iri);
		}
		return iri;
	}

}
