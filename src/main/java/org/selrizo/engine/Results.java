package org.selrizo.engine;

import com.hp.hpl.jena.rdf.model.Model;

/**
 * The public interface of the results repository of GradE.
 * <p>
 * Results is responsible for access, presenting and querying the content of any given {@link Sandbox}.
 * Depending on the implementation, this may kept in memory or already persisted.
 *
 */
public interface Results {
	
	/**
	 * Returns one page of triples: at most limit of them, starting at offset.
	 */
	Model get(int offset, int limit);
	/**
	 * Returns the description of one resource.
	 */
	Model describe(String uri);
	
}
