// Stand-in for the host's runtime API (mr3.api): only the types and members that this runtime uses.
package mr3.api

import mr3.MessageAPI
import mr3.api.common.MR3Conf
import mr3.api.dag.{DaemonVertexManagerEvent, TaskWithLocationHint, VertexManager, VertexManagerPluginDescriptor, WorkerVertexManagerEvent}
import mr3.api.worker.{Processor, RuntimeTaskContext, TaskRunnerContext, TaskSpec}
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.tez.common.counters.TezCounters

import scala.concurrent.ExecutionContextExecutorService

/** What the host calls on the runtime that it loads by class name. */
trait RuntimeEnv {
  def createContainerWorkerEnv(mr3Conf: MR3Conf, credentials: Credentials, containerEnv: java.util.Map[String, String],
                               runExecutionContext: ExecutionContextExecutorService, isInKubernetes: Boolean, instanceId: Int): ContainerWorkerEnv
  def createRuntimeTaskEnv(taskRunnerContext: TaskRunnerContext, taskSpec: TaskSpec, taskAttemptId: TaskAttemptID,
                           taskUgi: UserGroupInformation, handlerExecutionContext: ExecutionContextExecutorService): RuntimeTaskEnv
  def getDaemonVertexManager(vertex: DaemonVertexRuntime, runContext: DAGAppContext,
                             pluginDescriptor: VertexManagerPluginDescriptor): VertexManager[DaemonVertexManagerEvent]
  def getWorkerVertexManager(vertex: WorkerVertexRuntime, runContext: DAGAppContext,
                             pluginDescriptor: VertexManagerPluginDescriptor): VertexManager[WorkerVertexManagerEvent]
  def getProcessor(runtimeTaskContext: RuntimeTaskContext, vertexCounters: TezCounters): Processor
  def daemonTaskAttemptStopRequestEvent: EventToProcessor
  def daemonTaskAttemptDagJoiningEvent(dagId: DAGID): EventToProcessor
  def daemonTaskAttemptDagLeavingEvent(dagId: DAGID): EventToProcessor
  def encodeProto(event: UserCodeEvent): MessageAPI.UserCodeEventProto
  def decodeProto(proto: MessageAPI.UserCodeEventProto): UserCodeEvent
}

object RuntimeEnv {
  type RouteEvent = AnyRef

  val emptyUserCodeEvent: MessageAPI.UserCodeEventProto = MessageAPI.UserCodeEventProto.newBuilder()
    .setEventType(MessageAPI.UserCodeEventProto.EventType.EMPTY_USER_CODE_EVENT).build()
}

trait ContainerWorkerEnv {
  def containerId: String
  def shutdown(): Unit
  def shutdownDag(dagIdId: Int): Unit
  def shutdownVertex(dagIdId: Int, vertexIdId: Int): Unit
}

trait RuntimeTaskEnv

trait UserCodeEvent

trait EventToProcessor extends UserCodeEvent

case object EmptyUserCodeEvent extends UserCodeEvent

trait DAGAppContext

trait DaemonVertexRuntime {
  def seedName(): String
  def dagExecutionContext(): ExecutionContextExecutorService
  def sendEventFromVertexManagerToProcessorReset(events: Iterable[EventToProcessor]): Unit
}

trait WorkerVertexRuntime {
  def seedName(): String
  def dagExecutionContext(): ExecutionContextExecutorService
  def scheduleTasksWithLocationHints(tasks: List[TaskWithLocationHint]): Unit
}

case class DAGID(id: Int) {
  override def toString: String = s"dag_$id"
}

/** id is the attempt number. */
case class TaskAttemptID(dagId: DAGID, id: Int)

// Types that appear only in signatures of methods that this runtime never serves.
trait EdgeRuntime
trait EdgeManagerPluginDescriptor
trait EdgeManagerPlugin
trait RootInput
trait RootInputInitializerManagerRuntime
trait InputInitializer
trait LeafOutput
trait OutputCommitter
trait InputSpec
trait OutputSpec
trait GroupInputSpec
trait LogicalInput
trait LogicalOutput
trait MergedLogicalInput
trait LogicalInputSourceMetaData
trait LogicalOutputSourceMetaData
