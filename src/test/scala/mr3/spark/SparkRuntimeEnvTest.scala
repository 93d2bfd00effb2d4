/*
 * Unit checks of the Spark runtime that LocalHost loads by class name, run inside one in-process
 * container: which processor a class name picks, that events survive the host's encode-then-decode
 * trip, that a container id is required, what the daemon and worker vertex managers send or
 * schedule, and how MR3ExecutorBackend packs a Spark task id and attempt into one host id. JUnit
 * builds a new instance for each test method, so each test gets a fresh host and runtime.
 */
package mr3.spark

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8

import com.google.protobuf.ByteString
import mr3.DAGAPI
import mr3.api._
import mr3.api.common.UserPayload
import mr3.api.dag.VertexManagerPluginDescriptor
import mr3.worker.LocalHost
import org.apache.spark.scheduler.cluster.mr3.MR3ExecutorBackend
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.ExecutionContextExecutorService

class SparkRuntimeEnvTest {
  private val host = new LocalHost("container_1")
  private val runtimeEnv = host.runtimeEnv

  @Test def getProcessorChoosesByClassName(): Unit = {
    // The context has an empty vertex payload, no task payload and null runner and counters, so
    // only the class name can steer the choice.
    def processor(className: String) = runtimeEnv.getProcessor(
      host.taskContext(className, ByteBuffer.allocate(0), None, TaskAttemptID(DAGID(1), 0), null), null)
    // The assertions require a case-insensitive prefix match: Spark.WORKER.ResultTask gives a
    // worker processor, while my.spark.worker, which only contains spark.worker, falls to the
    // daemon processor.
    assertTrue(processor("Spark.WORKER.ResultTask").isInstanceOf[SparkWorkerProcessor])
    assertTrue(processor("spark.daemon").isInstanceOf[SparkDaemonProcessor])
    assertTrue(processor("my.spark.worker").isInstanceOf[SparkDaemonProcessor])
  }

  @Test def eventsRoundTripThroughProto(): Unit = {
    val joining = runtimeEnv.daemonTaskAttemptDagJoiningEvent(DAGID(7))
    val leaving = runtimeEnv.daemonTaskAttemptDagLeavingEvent(DAGID(8))
    assertEquals(TaskAttemptDAGJoiningEvent(7), joining)
    assertEquals(TaskAttemptDAGLeavingEvent(8), leaving)
    // The bytes 0 and -1 check the round trip on data that is not text.
    for (event <- Seq(SparkProcessorEvent(ByteString.copyFrom(Array[Byte](0, -1, 2))),
                      runtimeEnv.daemonTaskAttemptStopRequestEvent, joining, leaving))
      assertEquals(event, host.carry(event))
    assertEquals(EmptyUserCodeEvent, runtimeEnv.decodeProto(RuntimeEnv.emptyUserCodeEvent))
  }

  @Test def containerIdIsRequired(): Unit = {
    // The id reaches the runtime only through the container environment map that LocalHost builds,
    // so both failures must come from createContainerWorkerEnv.
    assertThrows(classOf[IllegalArgumentException], () => new LocalHost(null))
    assertThrows(classOf[IllegalArgumentException], () => new LocalHost(""))
  }

  @Test def daemonVertexManagerSendsItsPayloadToTheProcessors(): Unit = {
    var sent: List[EventToProcessor] = Nil
    val vertex = new DaemonVertexRuntime {
      def seedName(): String = "daemon"
      def dagExecutionContext(): ExecutionContextExecutorService = host.executionContext
      // Each call replaces sent, so the assertion sees only the last batch.
      def sendEventFromVertexManagerToProcessorReset(events: Iterable[EventToProcessor]): Unit = sent = events.toList
    }
    val payload = new UserPayload(ByteBuffer.wrap("config".getBytes(UTF_8)))
    // Calling initialize() alone, with no event handed in, is expected to push the descriptor's
    // payload bytes to the processors.
    runtimeEnv.getDaemonVertexManager(vertex, null, new VertexManagerPluginDescriptor("DaemonVertexManager", payload)).initialize()
    assertEquals(List(SparkProcessorEvent(ByteString.copyFromUtf8("config"))), sent)
  }

  @Test def workerVertexManagerSchedulesOneTaskPerProcessor(): Unit = {
    val processorSet = DAGAPI.ProcessorSetProto.newBuilder()
    for (payload <- Seq("a", "b", "c"))
      processorSet.addProcessors(DAGAPI.EntityDescriptorProto.newBuilder().setClassName("spark.worker")
        .setUserPayload(DAGAPI.UserPayloadProto.newBuilder().setPayload(ByteString.copyFromUtf8(payload))))
    // Tasks must come back indexed 0, 1 and 2 in set order, each with its own processor's payload.
    val tasks = host.scheduleWorkerVertex(processorSet.build().toByteString.asReadOnlyByteBuffer)
    assertEquals(List(0, 1, 2), tasks.map(_.taskIndex))
    assertEquals(List("a", "b", "c"), tasks.map(task => UTF_8.decode(task.payload.get).toString))
  }

  @Test def hostTaskIdCarriesSparkTaskIdAndAttempt(): Unit = {
    // The host id is sparkTaskId * 256 + attempt: task 5, attempt 255 gives 1535, and
    // toSparkTaskId recovers 5; attempt 256 no longer fits below 256 and must trip an assertion.
    assertEquals(5L * 256 + 255, MR3ExecutorBackend.toMr3TaskId(5, 255))
    assertEquals(5L, MR3ExecutorBackend.toSparkTaskId(MR3ExecutorBackend.toMr3TaskId(5, 255)))
    assertThrows(classOf[AssertionError], () => MR3ExecutorBackend.toMr3TaskId(5, 256))
  }
}
