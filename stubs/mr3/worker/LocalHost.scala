// Stand-in for the host that loads this runtime, and the example that starts it: the host's part in
// local-thread master + local worker mode, in one JVM with a Spark driver (DriverStandIn).
package mr3.worker

import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.{Executors, TimeUnit}

import mr3.api._
import mr3.api.common.{MR3Conf, MR3Constants, UserPayload}
import mr3.api.dag.{TaskWithLocationHint, VertexManagerEventOnVertexReady, VertexManagerPluginDescriptor}
import mr3.api.worker._
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.ApplicationConstants
import org.apache.spark.{SparkEnv, TaskContext, TaskFailedReason}
import org.apache.spark.scheduler.cluster.mr3.DriverStandIn

import scala.collection.JavaConverters._
import scala.concurrent.{Await, ExecutionContext, ExecutionContextExecutorService, Future, Promise}
import scala.concurrent.duration._

class LocalHost(containerId: String,
                mr3Conf: MR3Conf = new MR3Conf(MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD, MR3Constants.MR3_WORKER_MODE_LOCAL),
                instanceId: Int = 0) {
  import LocalHost._

  val runtimeEnv: RuntimeEnv =
    Class.forName("mr3.spark.SparkRuntimeEnv").getDeclaredConstructor().newInstance().asInstanceOf[RuntimeEnv]
  val executionContext: ExecutionContextExecutorService = ExecutionContext.fromExecutorService(Executors.newCachedThreadPool())
  val localDirs: Array[String] = Array(Files.createTempDirectory("mr3-local-").toString)
  val containerWorkerEnv: ContainerWorkerEnv = runtimeEnv.createContainerWorkerEnv(mr3Conf, new Credentials,
    Map(ApplicationConstants.Environment.CONTAINER_ID.name -> containerId).asJava, executionContext, false, instanceId)

  /** Carries an event to a processor as the host does: encoded, then decoded. */
  def carry(event: UserCodeEvent): UserCodeEvent = runtimeEnv.decodeProto(runtimeEnv.encodeProto(event))

  def taskContext(className: String, vertexPayload: ByteBuffer, taskPayload: Option[ByteBuffer],
                  attemptId: TaskAttemptID, taskRunner: TaskRunner): RuntimeTaskContext = {
    val taskSpec = TaskSpec(VertexCommonTaskSpec(ProcessorDescriptor(className, new UserPayload(vertexPayload))), taskPayload)
    val taskRunnerContext = TaskRunnerContext(containerWorkerEnv, localDirs)
    runtimeEnv.createRuntimeTaskEnv(taskRunnerContext, taskSpec, attemptId, null, executionContext)
    RuntimeTaskContext(taskSpec, attemptId, taskRunnerContext, taskRunner)
  }

  /** A daemon vertex of one processor, whose run() is on a thread of its own; its manager is initialized. */
  class Daemon(daemonConfig: ByteBuffer, dagId: DAGID) {
    val processor: Processor = runtimeEnv.getProcessor(
      taskContext("spark.daemon", daemonConfig, None, TaskAttemptID(dagId, 0), new PrintingTaskRunner("daemon")), null)
    private[this] var failure: Option[Throwable] = None
    val thread = new Thread(() => try runProcessor(processor) catch { case e: Throwable => failure = Some(e) })
    thread.start()

    private[this] val vertex = new DaemonVertexRuntime {
      def seedName(): String = "daemon"
      def dagExecutionContext(): ExecutionContextExecutorService = executionContext
      def sendEventFromVertexManagerToProcessorReset(events: Iterable[EventToProcessor]): Unit =
        processor.handleEvents(events.map(carry).toList)
    }
    runtimeEnv.getDaemonVertexManager(vertex, null,
      new VertexManagerPluginDescriptor("DaemonVertexManager", new UserPayload(daemonConfig))).initialize()

    /** Sends the stop request and waits for run() to end; gives what run() threw. */
    def stop(): Option[Throwable] = {
      processor.handleEvents(List(carry(runtimeEnv.daemonTaskAttemptStopRequestEvent)))
      thread.join()
      failure
    }
  }

  def workerProcessor(vertexCommon: ByteBuffer, task: TaskWithLocationHint, attemptId: TaskAttemptID,
                      taskRunner: TaskRunner): Processor =
    runtimeEnv.getProcessor(taskContext("spark.worker", vertexCommon, task.payload, attemptId, taskRunner), null)

  /** Hands the vertex-ready event to a worker vertex's manager, and gives the tasks that it schedules. */
  def scheduleWorkerVertex(processorSet: ByteBuffer): List[TaskWithLocationHint] = {
    val scheduled = Promise[List[TaskWithLocationHint]]()
    val vertex = new WorkerVertexRuntime {
      def seedName(): String = "worker"
      def dagExecutionContext(): ExecutionContextExecutorService = executionContext
      def scheduleTasksWithLocationHints(tasks: List[TaskWithLocationHint]): Unit = scheduled.success(tasks)
    }
    val manager = runtimeEnv.getWorkerVertexManager(vertex, null,
      new VertexManagerPluginDescriptor("WorkerVertexManager", new UserPayload(processorSet)))
    manager.initialize()
    manager.sendEvent(VertexManagerEventOnVertexReady(Map.empty))
    Await.result(scheduled.future, 1.minute)
  }

  /**
   * Runs each task of the worker vertex in a worker processor of its own, waits for them all, and
   * gives their task runners.
   */
  def runWorkerVertex(vertexCommon: ByteBuffer, processorSet: ByteBuffer, dagId: DAGID): List[PrintingTaskRunner] = {
    val runs = scheduleWorkerVertex(processorSet).map { task =>
      val taskRunner = new PrintingTaskRunner(s"task ${task.taskIndex}")
      val processor = workerProcessor(vertexCommon, task, TaskAttemptID(dagId, 0), taskRunner)
      Future { runProcessor(processor); taskRunner }(executionContext)
    }
    runs.map(Await.result(_, 5.minutes))
  }

  def shutdown(): Unit = {
    containerWorkerEnv.shutdown()
    executionContext.shutdown()
  }
}

object LocalHost {
  def runProcessor(processor: Processor): Unit = {
    processor.initialize()
    processor.run(Map.empty, Map.empty)
    processor.close()
  }

  /** The host's side of a task: prints each failure that it is told of. */
  class PrintingTaskRunner(name: String) extends TaskRunner {
    @volatile var failure: Option[(String, Boolean)] = None

    def reportFailureWithPayload(payload: String, isFatal: Boolean): Unit = {
      failure = Some((payload, isFatal))
      println(s"Host: $name failed (fatal $isFatal): ${decodeFailure(payload).takeWhile(_ != '\n')}")
    }
  }

  def decodeFailure(payload: String): String = SparkEnv.get.closureSerializer.newInstance()
    .deserialize[TaskFailedReason](ByteBuffer.wrap(Base64.getDecoder.decode(payload))).toErrorString

  val sum: (TaskContext, Iterator[String]) => Int = (_, numbers) => numbers.map(_.toInt).sum

  /** Sums the numbers given, in two partitions, each a Spark task that this runtime runs. */
  def main(args: Array[String]): Unit = {
    val driver = new DriverStandIn(DriverStandIn.startSparkContext())
    val host = new LocalHost("container_1")
    val daemon = new host.Daemon(driver.daemonConfig(), DAGID(1))
    val rdd = driver.sc.parallelize(args, 2)
    val (vertexCommon, processorSet) = driver.workerVertex(rdd, sum)
    host.runWorkerVertex(vertexCommon, processorSet, DAGID(1))
    val outcomes = Seq.fill(rdd.getNumPartitions)(driver.finishedTasks.poll(1, TimeUnit.MINUTES))
    println("Total of the tasks that succeeded: " + outcomes.flatMap(_._2.right.toSeq).map(_.asInstanceOf[Int]).sum)
    daemon.stop()
    driver.removedExecutors.poll(1, TimeUnit.MINUTES)
    host.shutdown()
    driver.sc.stop()
  }
}
