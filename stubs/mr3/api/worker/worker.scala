// Stand-in for the host's task API (mr3.api.worker): only the members that this runtime uses.
package mr3.api.worker

import java.nio.ByteBuffer

import mr3.api.{ContainerWorkerEnv, TaskAttemptID, UserCodeEvent}
import mr3.api.common.UserPayload

trait Processor {
  def initialize(): Unit
  def run(logicalInputs: Map[String, FrameworkLogicalInput], logicalOutputs: Map[String, FrameworkLogicalOutput]): Unit
  def handleEvents(events: List[UserCodeEvent]): Unit
  def close(): Unit
  def abort(runtimeTaskThread: Thread): Unit
  def setupThread(): Unit
  def cleanThread(): Unit
}

trait FrameworkLogicalInput

trait FrameworkLogicalOutput

case class ProcessorDescriptor(className: String, userPayload: UserPayload)

case class VertexCommonTaskSpec(processorDescriptor: ProcessorDescriptor)

case class TaskSpec(vertexCommonTaskSpec: VertexCommonTaskSpec, payload: Option[ByteBuffer])

case class TaskRunnerContext(containerWorkerEnv: ContainerWorkerEnv, localDirs: Array[String])

/** The host's side of a running task. */
trait TaskRunner {
  def reportFailureWithPayload(payload: String, isFatal: Boolean): Unit
}

case class RuntimeTaskContext(taskSpec: TaskSpec, taskAttemptId: TaskAttemptID,
                              taskRunnerContext: TaskRunnerContext, taskRunner: TaskRunner)
