/*
 * Factory functions that build the managers for worker and daemon vertices. Each passes the vertex
 * runtime, the DAG application context and the plugin descriptor straight to the matching
 * manager's constructor.
 */
package mr3.spark

import mr3.api._
import mr3.api.common.Logger
import mr3.api.dag._
import mr3.common.AsyncHandling
import org.slf4j.LoggerFactory

object SparkVertexManager {
  val LOG: Logger = Logger(LoggerFactory.getLogger(getClass.getSimpleName))

  def createWorkerVertexManager(vertex: WorkerVertexRuntime,
                                runContext: DAGAppContext,
                                pluginDescriptor: VertexManagerPluginDescriptor): VertexManager[WorkerVertexManagerEvent] =
    // AsyncHandling is mixed in with the same event type that the manager handles.
    new WorkerVertexManager(vertex, runContext, pluginDescriptor) with AsyncHandling[WorkerVertexManagerEvent]

  def createDaemonVertexManager(vertex: DaemonVertexRuntime,
                                runContext: DAGAppContext,
                                pluginDescriptor: VertexManagerPluginDescriptor): VertexManager[DaemonVertexManagerEvent] =
    new DaemonVertexManager(vertex, runContext, pluginDescriptor) with AsyncHandling[DaemonVertexManagerEvent]
}
