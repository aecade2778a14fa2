/*
 * Runs TaskExecution against in-memory endpoints to check what each operation leaves in the target
 * graph. It also covers stopping mid-run, failing on a query that does not parse, paged and
 * per-resource results, the log format, the JSON report, disposal and dry runs. Every task reads
 * the named graph urn:source, which holds a p 1 and b p 2, and writes urn:target. The transform
 * renames p to q, and the diff query keeps only q triples whose object exceeds 1. The helpers
 * build fresh endpoints for each call, so tests share no graph state.
 */
package org.selrizo.engine;

import static org.junit.jupiter.api.Assertions.*;
import static org.selrizo.repo.Task.Operation.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.shared.ClosedException;

import java.io.StringReader;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.selrizo.configuration.GraphConfiguration;
import org.selrizo.repo.Endpoint;
import org.selrizo.repo.Task;
import org.selrizo.repo.impl.memory.MemoryEndpoint;

/**
 * Bounds each test at 20 seconds, which is above the 10-second waits used by run and by the slow
 * endpoint.
 */
@Timeout(20)
class TaskExecutionTest {
	
	static final String transform = "construct { ?s <urn:q> ?o } where { ?s <urn:p> ?o }";
	/**
	 * Of the transformed triples a q 1 and b q 2, only b q 2 passes the filter. This is why the
	 * add and remove tests expect that single triple as the delta.
	 */
	static final String above_one = "construct { ?s <urn:q> ?o } where { ?s <urn:q> ?o filter(?o > 1) }";
	static final String transformed = "<urn:a> <urn:q> 1 . <urn:b> <urn:q> 2 .";
	/**
	 * No transformation produces this triple, so whether it survives shows if the target graph was
	 * replaced or only edited.
	 */
	static final String old = "<urn:old> <urn:q> 0 .";
	
	static Model triples(String turtle) {
		return ModelFactory.createDefaultModel().read(new StringReader(turtle), null, "TTL");
	}
	
	static Task task(Task.Operation operation, String transformQuery) {
		return new Task("urn:task", "test task", "tester", List.of("urn:source"), "urn:target", transformQuery, above_one, operation);
	}
	
	// the default graph holds a triple that only the FROM graph must hide from the transformation
	static MemoryEndpoint source() {
		MemoryEndpoint source = new MemoryEndpoint(triples("<urn:z> <urn:p> 9 ."), "source");
		source.create(GraphConfiguration.graph("urn:source"), triples("<urn:a> <urn:p> 1 . <urn:b> <urn:p> 2 ."));
		return source;
	}
	
	/**
	 * Returns a new target endpoint whose urn:target graph holds the given Turtle triples.
	 */
	static MemoryEndpoint target(String turtle) {
		MemoryEndpoint target = new MemoryEndpoint(ModelFactory.createDefaultModel(), "target");
		target.addTo("urn:target", triples(turtle));
		return target;
	}
	
	/**
	 * Each run gets a new source endpoint, and the test waits up to 10 seconds for the execution
	 * to finish.
	 */
	static TaskExecution run(TaskExecution execution, Endpoint target) throws Exception {
		execution.start(source(), target).get(10, TimeUnit.SECONDS);
		return execution;
	}
	
	static void assertTriples(String expected, Model actual) {
		// Isomorphism makes blank node labels and triple order irrelevant; the model is printed
		// only when the check fails.
		assertTrue(actual.isIsomorphicWith(triples(expected)), () -> actual.toString());
	}
	
	@Test
	void publishReplacesTheTargetGraph() throws Exception {
		MemoryEndpoint target = target(old);
		TaskExecution execution = run(new TaskExecution(task(publish, transform)), target);
		
		assertEquals(ExecutionStatus.completed, execution.status());
		assertEquals(ExecutionPhase.writeout, execution.phase());
		// Publish adds one dcterms:creator triple naming "tester" on the target graph's resource.
		// The results and the target therefore hold three triples, while the transformation holds
		// two.
		String published = transformed + " <urn:target> <http://purl.org/dc/terms/creator> \"tester\" .";
		assertTriples(published, target.get("urn:target"));
		assertTriples(published, execution.results().get(0, 10));
		assertTriples(transformed, execution.transformation().get(0, 10));
	}
	
	@Test
	void addAddsTheDelta() throws Exception {
		MemoryEndpoint target = target(old);
		TaskExecution execution = run(new TaskExecution(task(add, transform)), target);
		
		assertEquals(ExecutionStatus.completed, execution.status());
		// The filter drops a q 1 and keeps b q 2 as the delta, so only b q 2 is added beside the
		// old triple.
		assertTriples("<urn:b> <urn:q> 2 .", execution.delta().get(0, 10));
		assertTriples(old + "<urn:b> <urn:q> 2 .", target.get("urn:target"));
	}
	
	@Test
	void removeRemovesTheDelta() throws Exception {
		MemoryEndpoint target = target(old + transformed);
		run(new TaskExecution(task(remove, transform)), target);
		
		// The same delta, b q 2, is taken out, leaving the old triple and a q 1.
		assertTriples(old + "<urn:a> <urn:q> 1 .", target.get("urn:target"));
	}
	
	@Test
	void stopBeforeTheWriteoutLeavesTheTargetAlone() throws Exception {
		CountDownLatch transforming = new CountDownLatch(1);
		MemoryEndpoint source = source();
		// Counts down the latch on its first query, sleeps 10 seconds, then answers from the real
		// source. This holds the run inside the transformation long enough for stop to arrive
		// before any writeout.
		MemoryEndpoint slow = new MemoryEndpoint(ModelFactory.createDefaultModel(), "slow") {
			@Override
			public QueryExecution executionFor(Query query) {
				transforming.countDown();
				// Restores the interrupt flag so an interrupted sleep is not silently swallowed.
				try { Thread.sleep(10_000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
				return source.executionFor(query);
			}
		};
		MemoryEndpoint target = target(old);
		TaskExecution execution = new TaskExecution(task(publish, transform));
		execution.start(slow, target);
		// Waits until the transformation query has begun before requesting the stop.
		transforming.await();
		execution.stop();
		while (execution.endTime() == null) Thread.sleep(10);
		
		assertEquals(ExecutionStatus.stopped, execution.status());
		assertTrue(execution.logs().toString().contains("stopping on request..."));
		assertTriples(old, target.get("urn:target"));
		
		// Stopping a run that has already completed must leave its status and log unchanged.
		TaskExecution completed = run(new TaskExecution(task(publish, transform)), target(old));
		completed.stop();
		assertEquals(ExecutionStatus.completed, completed.status());
		assertFalse(completed.logs().toString().contains("stopping"));
	}
	
	@Test
	void aTransformationThatDoesNotParseFails() throws Exception {
		TaskExecution execution = run(new TaskExecution(task(publish, "construct {")), target(old));
		
		assertEquals(ExecutionStatus.failed, execution.status());
		// The error text carries the exception's class name.
		assertTrue(execution.error().contains("QueryParseException"));
		assertNotNull(execution.endTime());
		assertThrows(IllegalStateException.class, execution::results);
	}
	
	@Test
	void resultsAreServedByPageAndByResource() throws Exception {
		TaskExecution execution = run(new TaskExecution(task(publish, transform)), target(old));
		Results results = execution.results();
		
		// Pages of size 2 at offsets 0 and 2 over three triples hold 2 and then 1 triple, and
		// their union gives back all three.
		Model first = results.get(0, 2), rest = results.get(2, 2);
		assertEquals(2, first.size());
		assertEquals(1, rest.size());
		assertTriples(transformed + " <urn:target> <http://purl.org/dc/terms/creator> \"tester\" .", first.union(rest));
		assertTriples("<urn:a> <urn:q> 1 .", results.describe("urn:a"));
		assertTriples("<urn:b> <urn:q> 2 .", execution.transformation().describe("urn:b"));
		// IRIs containing a space or '<' are refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> results.describe("urn:a b"));
		assertThrows(IllegalArgumentException.class, () -> results.describe("urn:<a"));
		
		// An execution that was never started has nothing to serve from any of its three
		// accessors.
		TaskExecution submitted = new TaskExecution(task(publish, transform));
		assertThrows(IllegalStateException.class, submitted::results);
		assertThrows(IllegalStateException.class, submitted::transformation);
		assertThrows(IllegalStateException.class, submitted::delta);
	}
	
	@Test
	void theReportCarriesDurationLogAndTask() throws Exception {
		TaskExecution execution = run(new TaskExecution(task(publish, transform)), target(old));
		
		for (String line : execution.logs().toString().split("\n"))
			assertTrue(line.matches("\\d{2}s \\d{2,3}ms: .*"), line);
		
		ObjectMapper mapper = new ObjectMapper();
		JsonNode json = mapper.readTree(mapper.writeValueAsString(execution));
		Set<String> keys = new TreeSet<>();
		json.fieldNames().forEachRemaining(keys::add);
		// The field names must match exactly, so adding or renaming a JSON property fails this
		// test.
		assertEquals(new TreeSet<>(List.of("id", "task", "start time", "end time", "duration", "status", "phase", "source", "target", "log", "error")), keys);
		assertEquals("urn:task", json.get("task").get("uri").asText());
		assertEquals("target", json.get("target").get("name").asText());
		
		// The two times are one minute apart, which duration renders as minutes, seconds and
		// milliseconds.
		TaskExecution read = mapper.readValue("{\"start time\": \"2026-12-16,10:00\", \"end time\": \"2026-12-16,10:01\"}", TaskExecution.class);
		assertEquals("1m 00s 00ms", read.duration());
	}
	
	@Test
	void disposeReleasesTheSandboxes() throws Exception {
		TaskExecution execution = run(new TaskExecution(task(add, transform)), target(old));
		// Dispose closes the sandboxes behind the transformation and the delta, so reading them
		// afterwards throws ClosedException.
		execution.dispose();
		
		assertThrows(ClosedException.class, () -> execution.transformation().get(0, 10));
		assertThrows(ClosedException.class, () -> execution.delta().get(0, 10));
	}
	
	@Test
	void aDryRunServesWhatItWouldWrite() throws Exception {
		// The second argument true makes this a dry run. Its results show what the target would
		// hold: for add, the old triple plus the delta; for publish, only the transformed triples.
		TaskExecution add = run(new TaskExecution(task(Task.Operation.add, transform), true), target(old));
		assertTriples(old + "<urn:b> <urn:q> 2 .", add.results().get(0, 10));
		
		TaskExecution publish = run(new TaskExecution(task(Task.Operation.publish, transform), true), target(old));
		assertTriples(transformed, publish.results().get(0, 10));
	}
	
}
