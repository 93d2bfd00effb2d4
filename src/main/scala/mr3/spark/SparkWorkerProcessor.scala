/*
 * Runs one Spark task inside an MR3 worker: it hands the task payloads to the container's
 * MR3ExecutorBackend and blocks until a success or a failure reason comes back. run() submits the
 * task and waits, while abort(), called from another thread, kills the submitted task and
 * interrupts the given thread. Both paths take stateLock and check isFinishedOrAborted, so a task
 * is submitted only if abort() has not already acted, and abort() does nothing once the run has
 * finished. Failures go to the task runner as a Base64 string with a fatal flag.
 */
package mr3.spark

import java.nio.ByteBuffer
import java.util.Base64

import mr3.api.UserCodeEvent
import mr3.api.common.Logger
import mr3.api.worker.{FrameworkLogicalInput, FrameworkLogicalOutput, Processor, RuntimeTaskContext}
import org.apache.spark.scheduler.cluster.mr3.{MR3ExecutorBackend, SparkTaskResult}
import org.apache.tez.common.counters.TezCounters
import org.slf4j.LoggerFactory

object SparkWorkerProcessor {
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[SparkWorkerProcessor].getSimpleName))
}

class SparkWorkerProcessor(runtimeTaskContext: RuntimeTaskContext,
                           vertexCounters: TezCounters) extends Processor {

  import SparkWorkerProcessor._

  private[this] val stateLock = new Object
  /**
   * Only ever set to true, by a finished run or by abort(), so a processor instance is used once.
   */
  private[this] var isFinishedOrAborted = false
  /**
   * Set when the backend accepts the task, so abort() can kill it. It stays None if abort() got
   * the lock first.
   */
  private[this] var sparkMr3TaskId: Option[MR3ExecutorBackend.MR3TaskID] = None

  def initialize(): Unit = {
    LOG.debug("Spark worker initialize(): " + runtimeTaskContext.taskSpec.vertexCommonTaskSpec.processorDescriptor)
  }

  def run(logicalInputs: Map[String, FrameworkLogicalInput],
          logicalOutputs: Map[String, FrameworkLogicalOutput]): Unit = {
    // This processor takes no logical inputs or outputs, and any other call fails the assertion.
    assert (logicalInputs.isEmpty && logicalOutputs.isEmpty)
    LOG.info("Spark worker run(): " + runtimeTaskContext.taskSpec.vertexCommonTaskSpec.processorDescriptor)
    runWorker()
  }

  /**
   * Events are not expected here, and any call fails the assertion.
   */
  def handleEvents(events: List[UserCodeEvent]): Unit = assert(false)

  @throws[InterruptedException]
  private def runWorker(): Unit = {
    val containerWorkerEnv = runtimeTaskContext.taskRunnerContext.containerWorkerEnv.asInstanceOf[SparkContainerWorkerEnv]
    val executorBackend = containerWorkerEnv.getExecutorBackend()
    val sparkTaskResult = new SparkTaskResult
    val taskAttemptId = runtimeTaskContext.taskAttemptId

    // the task is submitted only if abort() has not been called yet
    val startedSparkTask = stateLock.synchronized {
      assert (sparkMr3TaskId.isEmpty)
      if (!isFinishedOrAborted) {
        val mr3TaskId = submitTask(executorBackend, sparkTaskResult)
        sparkMr3TaskId = Some(mr3TaskId)
        LOG.info("Spark worker started, now waiting for the result: " + taskAttemptId + ", " + mr3TaskId)
        true
      } else {
        false
      }
    }

    if (startedSparkTask) {
      try {
        // None means the task succeeded. Some holds the serialized failure and whether it is
        // fatal.
        val taskFailedReason: Option[(ByteBuffer, Boolean)] = sparkTaskResult.waitForTaskFailedReason()
        taskFailedReason match {
          case Some((taskFailedData, isFatal)) =>
            val bytes = toByteArray(taskFailedData)
            val payload = Base64.getEncoder.encodeToString(bytes)
            runtimeTaskContext.taskRunner.reportFailureWithPayload(payload, isFatal)
          case None =>
            LOG.debug("Spark worker succeeded: " + taskAttemptId)
        }
      } catch {
        // An interrupt ends the wait and is only logged, so no failure is reported for this
        // attempt.
        case ex: InterruptedException =>
          LOG.warn("Spark worker interrupted: " + taskAttemptId, ex)
      } finally {
        notifyFinished()
      }
    } else {
      LOG.warn("Spark worker already aborted: " + taskAttemptId)
    }
  }

  private def submitTask(executorBackend: MR3ExecutorBackend,
                         sparkTaskResult: SparkTaskResult): MR3ExecutorBackend.MR3TaskID = {
    val taskSpec = runtimeTaskContext.taskSpec
    val vertexCommonPayload = taskSpec.vertexCommonTaskSpec.processorDescriptor.userPayload.getPayload
    // Option.get throws NoSuchElementException if the task spec has no per-task payload.
    val taskPayload = taskSpec.payload.get
    executorBackend.runTask(vertexCommonPayload, taskPayload, sparkTaskResult, runtimeTaskContext.taskAttemptId.id)
  }

  private def toByteArray(buffer: ByteBuffer): Array[Byte] = {
    // The backing array is returned as it is only when it holds exactly the data.
    if (buffer.hasArray && buffer.arrayOffset == 0 && buffer.limit() == buffer.array.length) {
      buffer.array
    } else {
      // Rewinding sets the position to 0, so the copy covers everything up to the limit even after
      // a partial read. For example, with a limit of 10 over a 16-byte array, a new 10-byte array
      // is returned.
      buffer.rewind
      val array = new Array[Byte](buffer.remaining)
      buffer.get(array)
      array
    }
  }

  def close(): Unit = {
    LOG.debug("Spark worker close(): " + runtimeTaskContext.taskSpec.vertexCommonTaskSpec.processorDescriptor)
  }

  def abort(runtimeTaskThread: Thread): Unit = {
    val containerWorkerEnv = runtimeTaskContext.taskRunnerContext.containerWorkerEnv.asInstanceOf[SparkContainerWorkerEnv]

    stateLock.synchronized {
      if (!isFinishedOrAborted) {
        try {
          sparkMr3TaskId foreach { mr3TaskId =>
            val executorBackend = containerWorkerEnv.getExecutorBackend()
            executorBackend.killTask(mr3TaskId)
          }
        } catch {
          case ex: InterruptedException =>
            LOG.error("SparkContainerWorkerEnv.getExecutorBackend() interrupted", ex)
            // Catching the exception clears the thread's interrupt flag, so it is set again here.
            Thread.currentThread().interrupt()
        } finally {
          // The flag is set under the lock before the interrupt, so a later runWorker() skips
          // submission and a second abort() does nothing.
          notifyFinished()
          runtimeTaskThread.interrupt()
        }
      }
    }
  }

  private def notifyFinished(): Unit = {
    stateLock.synchronized {
      isFinishedOrAborted = true
    }
  }

  def setupThread(): Unit = {}
  def cleanThread(): Unit = {}
}
