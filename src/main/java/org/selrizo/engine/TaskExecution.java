/*
 * Runs one task in the background on a shared thread pool. start records the endpoints and submits
 * a job that transforms the source graphs with the task's transform query. It then writes the
 * result to the target, either by publishing it as a whole graph or by computing a delta with the
 * diff query and adding or removing it. Status and phase change only through synchronized setters
 * that record nothing once the current status is final. The transformation, the delta and, in a
 * dry run, the final results are kept in sandboxes that callers can page through. Each step is
 * logged both to slf4j and to the in-memory log that is serialized with the execution.
 */
package org.selrizo.engine;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonFormat.Shape;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.selrizo.configuration.EndpointConfiguration;
import org.selrizo.configuration.GraphConfiguration;
import org.selrizo.configuration.QueryConfiguration;
import org.selrizo.repo.Endpoint;
import org.selrizo.repo.Query;
import org.selrizo.repo.Task;
import org.selrizo.repo.impl.memory.MemoryEndpoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

/**
 * The class that encapsulates the execution of a {@link Task}.
 * 
 */
@Getter 
@ToString(exclude = {"tbox", "dbox", "rbox", "results"})
@EqualsAndHashCode(exclude = {"tbox", "dbox", "rbox", "results", "logs"})
@NoArgsConstructor
@RequiredArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskExecution {
	
	private static final Logger log = LoggerFactory.getLogger(TaskExecution.class);
	
	public static final String task_execution_task = "task";
	public static final String task_execution_starttime = "start time";
	public static final String task_execution_endtime = "end time";
	public static final String task_execution_duration = "duration";
	public static final String task_execution_status = "status";
	public static final String task_execution_phase = "phase";
	public static final String task_execution_error = "error";
	public static final String task_execution_log = "log";
	public static final String task_execution_source = "source";
	public static final String task_execution_target = "target";
	
	// Shared by all executions; a cached pool reuses idle threads or creates new ones, so
	// concurrent executions do not wait for each other.
	private static ExecutorService service = Executors.newCachedThreadPool();
	
	private Future<?> future;
	
	// Each sandbox stays null until its step has run, which the checks in transformation() and
	// delta() rely on.
	@Getter(AccessLevel.NONE) private Sandbox tbox;
	@Getter(AccessLevel.NONE) private Sandbox dbox;
	@Getter(AccessLevel.NONE) private Sandbox rbox;
	@Getter(AccessLevel.NONE) private Endpoint results;
	private boolean dryrun;
	
	
	// Defaults to a random UUID, which is also part of this execution's sandbox names.
	@JsonProperty("id") @NonNull private String id = UUID.randomUUID().toString();
	@JsonProperty(task_execution_task) @NonNull private Task task;
	@JsonProperty(task_execution_starttime) @JsonFormat(shape = Shape.STRING, pattern="yyyy-MM-dd,HH:mm") private Date startTime;
	@JsonProperty(task_execution_endtime) @JsonFormat(shape = Shape.STRING, pattern="yyyy-MM-dd,HH:mm") private Date endTime;
	@JsonProperty(task_execution_status) private ExecutionStatus status = ExecutionStatus.submitted;
	@JsonProperty(task_execution_phase) private ExecutionPhase phase = ExecutionPhase.startup;
	@JsonProperty(task_execution_source) private EndpointConfiguration source;
	@JsonProperty(task_execution_target) private EndpointConfiguration target;
	

	@JsonGetter(task_execution_duration)
	public String duration() {
		// No duration exists before the job starts; while it runs, time is measured up to now.
		// Example: 75,250 ms gives 1 minute, 75 % 60 = 15 s and 250 ms, printed as "1m 15s 250ms";
		// 3,050 ms gives "03s 50ms".
		if (startTime == null) return null;
		
		Duration d = Duration.between(startTime.toInstant(), (endTime == null ? Calendar.getInstance().toInstant() : endTime.toInstant()));
		long mins = d.toMinutes();
		return (mins == 0) ?
				String.format("%02ds %02dms",
					    d.getSeconds() % 60,
					    d.toMillis() % 1000) :
					String.format("%dm %02ds %02dms",
					    mins,
					    d.getSeconds() % 60,
					    d.toMillis() % 1000);
	}
	
	@JsonProperty(task_execution_log) private StringBuilder logs = new StringBuilder();
	@JsonProperty(task_execution_error) private String error;
	
	
	// Sets the task through the Lombok constructor, which rejects null, then the dry-run flag that
	// decides where results are served from and whether the target is closed.
	TaskExecution(@NonNull Task task, boolean dryrun) {
		this(task);
		this.dryrun = dryrun;
	}
	
	// The fields are assigned before submission so the job and the getters see them; the stored
	// future is what stop cancels.
	public Future<?> start(final Endpoint source, Endpoint target) {
		this.results = target;
		this.source = source.configuration();
		this.target = target.configuration();
		
		this.future = service.submit(new Runnable() {
			@Override
			public void run() {
				// The start time is taken inside the job, so the duration excludes time spent
				// waiting for a thread.
				startTime = Calendar.getInstance().getTime();
				status(ExecutionStatus.started);
				
				try {
					Model transformed = null;
					
					try {
						transformed = transform(source);
						
						// A stop during the transformation interrupts this thread, so the writeout
						// is skipped and the status set by stop stays.
						if (!hasBeenStopped()) {
							TaskExecution.this.writeout(transformed, target);
							status(ExecutionStatus.completed);
							$log("completed task execution in {} msecs.", (System.currentTimeMillis() - startTime.getTime()));
						}
					}
					finally {
						// The transformed model is closed whether the writeout succeeded, failed
						// or was skipped.
						if (transformed != null) transformed.close();
					}
				}
				catch(Throwable e) {
					// If the status is already final, failed is not recorded, but the stack trace
					// is still kept in error and the log.
					status(ExecutionStatus.failed);
					
					StringWriter w = new StringWriter();
					e.printStackTrace(new PrintWriter(w));
					error = w.toString();
					
					$log("execution failed (see cause) {}", w.toString());
					log.error("execution failed (see cause)", e);
				}
				
				// The end time is set on success, stop and failure alike, which fixes what
				// duration() reports from then on.
				endTime = Calendar.getInstance().getTime();
				if (dryrun) target.close();
			}
		});
		
		return this.future;
	}

	public void stop() {
		// It logs and cancels only if stopped was accepted; cancel(true) interrupts the job
		// thread, which hasBeenStopped then sees.
		if (status(ExecutionStatus.stopped)) {
			$log("stopping on request...");
			
			if (future != null) future.cancel(true);
		}
	}
	
	// Returns whether the status was recorded; synchronized so the job thread and a caller of stop
	// check and set it as one step.
	private synchronized boolean status(ExecutionStatus status) {
		if (this.status == null ||
				!this.status.isFinal()) {
			this.status = status;
			return true;
		}
		
		return false;
	}

	private synchronized void phase(ExecutionPhase phase) {
		if (status == null ||
				!status.isFinal())
			this.phase = phase;
	}

	public Results results() {
		if (status != ExecutionStatus.completed) throw new IllegalStateException("results are not available yet");
		// A dry run serves the results sandbox. Otherwise the task's target graph on the
		// results endpoint is served.
		return dryrun ? ResultAdapter.adapt(rbox) : ResultAdapter.adapt(results, task.targetGraph()) ;
		
	}

	public Results transformation() {
		// tbox is set at the end of transform, so this already works while the writeout is still
		// running.
		if (tbox == null) throw new IllegalStateException("partial results are not available yet");
		return ResultAdapter.adapt(tbox);
	}

	public Results delta() {
		if (dbox == null) throw new IllegalStateException("partial results are not available yet");
		return ResultAdapter.adapt(dbox);
	}

	
	private Model transform(Endpoint source) {
		$log("transforming source graphs: {} ...", task.sourceGraphs());
		phase(ExecutionPhase.transformation);
		
		long time = System.currentTimeMillis();
		// The transform query is run at the source with no bindings, restricted to the task's
		// source graphs.
		Query transform = Query.queryWith(QueryConfiguration.query("transform for " + task.uri(), source.configuration().uri(), task.transformQuery()));
		
		Model results = transform.evalAt(source, Collections.emptyMap(), task.sourceGraphs());
		$log("transformation produced {} results in {} msecs.", results.size(), (System.currentTimeMillis() - time));
		
		$log("persisting transformation results for later polling (may take seconds) ...");
		// The name joins task URI, execution id and "transform", e.g. "<uri>-<id>-transform".
		tbox = new Sandbox(String.format("%s-%s-%s", task.uri(), id, "transform"), results);
		status(ExecutionStatus.transformed);
		
		return results;
	}

	private void writeout(Model transform, Endpoint target) {
		long time = System.currentTimeMillis();
		// Publish replaces the graph with the whole transformation; every other operation goes
		// through a delta.
		if (task.operation() == Task.Operation.publish)
			writeoutPublish(transform, target);
		else
			writeoutAddRemove(transform, target);
		
		$log("writeout completed in {} msecs.", (System.currentTimeMillis() - time));
	}
	
	private void writeoutPublish(Model transform, Endpoint target) {
		phase(ExecutionPhase.writeout);
		
		String targetUri  = task.targetGraph();
		$log("publishing {} triples in {} @ {} (may take seconds) ...", transform.size(), target.configuration().name(), targetUri);

		// A dry run writes nothing on publish: the transformation sandbox also serves as the
		// results sandbox.
		if (dryrun)
			rbox = tbox;
		else {
			GraphConfiguration graph = GraphConfiguration.graph(targetUri);
			
			// The creator statement about the target graph is added to the transformed model
			// itself, so it is published with the triples.
			Resource src = transform.createResource(targetUri);
			src.addProperty(Task.creator_prop, task.creator());

			target.create(graph, transform);
		}
	}
	
	private void writeoutAddRemove(Model transform, Endpoint target) {
		// The delta is computed before the stop check, so a stop that arrives during the diff
		// still prevents any change to the target.
		Model delta = computeDeltaOver(transform);
	    
		try {
			if (hasBeenStopped()) return;
			phase(ExecutionPhase.writeout);
					
			if (task.operation() == Task.Operation.add) {
				$log("adding {} triples in {} @ {}", delta.size(), target.configuration().name(), task.targetGraph());
				target.addTo(task.targetGraph(), delta);
			}
			else {
				$log("removing {} triples from {} @ {}", delta.size(), target.configuration().name(), task.targetGraph());
				target.removeFrom(task.targetGraph(), delta);
			}
			
			// In a dry run, the target graph's contents after the change are copied into the
			// results sandbox.
			if (dryrun)
				rbox = new Sandbox(String.format("%s-%s-%s", task.uri(), id, "results"), target.get(task.targetGraph()));
		}
		finally {
			if (delta != null) delta.close();
		}
	}
	
	
	public void dispose() {
		// The job is stopped first, so it is cancelled before its sandboxes are disposed.
		stop(); 
		
		if (tbox != null) tbox.dispose();
		if (dbox != null) dbox.dispose();
		if (rbox != null) rbox.dispose();
	}

	private Model computeDeltaOver(Model transformation) {
		phase(ExecutionPhase.difference);
		$log("computing difference between transformation and target");
		
		// The diff query runs only over the transformation, wrapped in an in-memory endpoint.
		Endpoint tendpoint = new MemoryEndpoint(transformation, "transformation's temporary endpoint");
		
		long time = System.currentTimeMillis();
		Query diff = Query.queryWith(QueryConfiguration.query("difference for " + task.uri(), " (memory) " , task.diffQuery()));
	    
		Model delta = diff.evalAt(tendpoint);
		status(ExecutionStatus.modified);
		
		$log("produced a delta with {} triples in {} msecs.", delta.size(), (System.currentTimeMillis() - time));
		dbox = new Sandbox(String.format("%s-%s-%s", task.uri(), id, "delta"), delta);
		
		return delta;
	}
	
	
	private void $log(String msg, Object...params) {
		log.info("[executing '" + task.label() + "']:" + msg, params);
		// Each line kept in the execution's log starts with the elapsed duration at the time of
		// logging.
		logs.append(MessageFormatter.arrayFormat(duration() + ": " + msg, params).getMessage()).append("\n");
	}
	
	
	// checks and clears the interrupt flag of the executing thread
	private boolean hasBeenStopped() {
		// Called on the job thread, so it sees the interrupt sent by cancel(true) in stop.
		return Thread.interrupted();
	}
	
}
