/*
 * Loads three triples about two people into a named graph of an in-memory source endpoint. It then
 * runs a publish task whose CONSTRUCT turns each ex:name value into an rdfs:label in the target
 * graph, and prints the outcome. The start call is waited on with get(), so everything printed
 * afterwards describes a finished run.
 */
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.StringReader;
import java.util.List;

import org.selrizo.configuration.GraphConfiguration;
import org.selrizo.engine.TaskExecution;
import org.selrizo.repo.Task;
import org.selrizo.repo.impl.memory.MemoryEndpoint;

/**
 * Publishes a transformation of a small source graph to an empty target, and prints the execution.
 */
public class Publish {
	
	public static void main(String[] args) throws Exception {
		Model people = ModelFactory.createDefaultModel().read(new StringReader(
				"@prefix ex: <http://example.org/> . ex:ada ex:name \"Ada\" . ex:alan ex:name \"Alan\" . ex:ada ex:knows ex:alan ."),
				null, "TTL");
		MemoryEndpoint source = new MemoryEndpoint(ModelFactory.createDefaultModel(), "source");
		// The people are copied into the graph the task lists as its source; the source endpoint's
		// default graph stays empty.
		source.create(GraphConfiguration.graph("http://example.org/people"), people);
		MemoryEndpoint target = new MemoryEndpoint(ModelFactory.createDefaultModel(), "target");
		
		// The diff query is left null; the transformation yields two label triples, one for Ada
		// and one for Alan.
		Task task = new Task("http://example.org/task/names", "names to labels", "example",
				List.of("http://example.org/people"), "http://example.org/labels",
				"construct { ?s <http://www.w3.org/2000/01/rdf-schema#label> ?name } where { ?s <http://example.org/name> ?name }",
				null, Task.Operation.publish);
		
		TaskExecution execution = new TaskExecution(task);
		execution.start(source, target).get();
		
		System.out.println("status: " + execution.status());
		System.out.println(execution.logs());
		// Prints at most ten result triples starting at the first, as Turtle.
		execution.results().get(0, 10).write(System.out, "TTL");
		System.out.println(new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(execution));
		execution.dispose();
		// the engine's idle worker threads would keep the JVM alive for a minute
		System.exit(0);
	}
	
}
