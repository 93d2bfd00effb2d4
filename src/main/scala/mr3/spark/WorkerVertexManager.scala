/*
 * Reacts to the vertex-ready event by decoding the plugin descriptor's user payload as a protobuf
 * processor set and scheduling one task per processor. Each task carries its processor's payload
 * as a read-only buffer and no location hint. Any other event fails an assertion.
 */
package mr3.spark

import mr3.DAGAPI
import mr3.api.dag.{TaskWithLocationHint, VertexManager, VertexManagerEventOnVertexReady, VertexManagerPluginDescriptor, WorkerVertexManagerEvent}
import mr3.api.{DAGAppContext, WorkerVertexRuntime}

import scala.concurrent.ExecutionContextExecutorService

abstract class WorkerVertexManager(protected val vertex: WorkerVertexRuntime, runContext: DAGAppContext,
                                   pluginDescriptor: VertexManagerPluginDescriptor)
  extends VertexManager[WorkerVertexManagerEvent] {

  val name = s"WorkerVertexManager[${vertex.seedName()}]"

  SparkVertexManager.LOG.info("WorkerVertexManager")

  /**
   * Asynchronous work for this manager runs on the vertex's DAG execution context.
   */
  override protected def asyncExecutionContext: ExecutionContextExecutorService = vertex.dagExecutionContext()

  override def initialize(): Unit = {
    SparkVertexManager.LOG.info(s"$name.initialize(): ${pluginDescriptor.className()}")
  }

  override def handle(event: WorkerVertexManagerEvent): Unit = {
    event match {
      case VertexManagerEventOnVertexReady(completedTasksMap) =>
        // Precondition: no task of this vertex may have completed before it becomes ready.
        assert(completedTasksMap.isEmpty)
        scheduleTasks()
        SparkVertexManager.LOG.debug(s"${vertex.seedName}: ${event}")
      case _ =>
        assert(false)
    }
  }

  private def scheduleTasks(): Unit = {
    import scala.collection.JavaConverters._

    val payload = pluginDescriptor.userPayload().getPayload
    val processorSetProto = DAGAPI.ProcessorSetProto.parseFrom(com.google.protobuf.ByteString.copyFrom(payload))
    val processors: List[DAGAPI.EntityDescriptorProto] = processorSetProto.getProcessorsList().asScala.toList

    // The task index is the processor's position, so the third processor becomes task 2.
    val taskWithLocationHints: List[TaskWithLocationHint] = processors.zipWithIndex.map {
      case (entityDescriptor, taskIndex) =>
        val payload = entityDescriptor.getUserPayload().getPayload().asReadOnlyByteBuffer()
        TaskWithLocationHint(taskIndex, None, Some(payload))
    }
    vertex.scheduleTasksWithLocationHints(taskWithLocationHints)
  }
}
