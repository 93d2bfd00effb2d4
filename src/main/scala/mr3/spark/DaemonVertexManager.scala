/*
 * Base vertex manager for daemon vertices. On initialize it logs the plugin class, wraps the
 * descriptor's user payload in a SparkProcessorEvent and hands it to the vertex's processors
 * through the reset path. Subclasses inherit asyncExecutionContext, which defaults to the vertex's
 * DAG execution context.
 */
package mr3.spark

import java.nio.ByteBuffer

import com.google.protobuf.ByteString
import mr3.api.{DAGAppContext, DaemonVertexRuntime}
import mr3.api.dag.{DaemonVertexManagerEvent, VertexManager, VertexManagerPluginDescriptor}

import scala.concurrent.ExecutionContextExecutorService
import SparkVertexManager.LOG

abstract class DaemonVertexManager(protected val vertex: DaemonVertexRuntime,
                                   runContext: DAGAppContext,
                                   pluginDescriptor: VertexManagerPluginDescriptor)
  extends VertexManager[DaemonVertexManagerEvent] {

  /**
   * Prefix for this manager's log lines, built from the vertex's seed name.
   */
  val name = s"DaemonVertexManager[${vertex.seedName}]"

  protected def asyncExecutionContext: ExecutionContextExecutorService = vertex.dagExecutionContext

  override def initialize(): Unit = {
    LOG.info(s"$name.initialize(): ${pluginDescriptor.className}")

    // forward the plugin payload to the processor as a reset event
    val payload: ByteBuffer = pluginDescriptor.userPayload.getPayload
    // ByteString.copyFrom copies the buffer's remaining bytes, so the event keeps its own snapshot
    // of the payload.
    val event = SparkProcessorEvent(ByteString.copyFrom(payload))
    vertex.sendEventFromVertexManagerToProcessorReset(Iterable(event))
  }

  override def handle(event: DaemonVertexManagerEvent): Unit = {
    assert(false)
  }
}
