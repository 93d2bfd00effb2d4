// Stand-in for the host's vertex manager API (mr3.api.dag): only the members that this runtime uses.
package mr3.api.dag

import java.nio.ByteBuffer

import mr3.api.common.UserPayload

import scala.concurrent.ExecutionContextExecutorService

trait VertexManager[E] {
  def initialize(): Unit
  def handle(event: E): Unit
  protected def asyncExecutionContext: ExecutionContextExecutorService
  /** How the host hands an event in. */
  def sendEvent(event: E): Unit
}

class VertexManagerPluginDescriptor(name: String, payload: UserPayload) {
  def className(): String = name
  def userPayload(): UserPayload = payload
}

trait DaemonVertexManagerEvent

trait WorkerVertexManagerEvent

case class VertexManagerEventOnVertexReady(completedTasksMap: Map[Int, AnyRef]) extends WorkerVertexManagerEvent

case class TaskWithLocationHint(taskIndex: Int, locationHint: Option[String], payload: Option[ByteBuffer])
