/*
 * Runs Spark tasks in a Spark Executor, reports their status to the driver, and lets callers block
 * until each task ends. runTask merges a vertex-wide payload and a per-task payload into one
 * TaskDescription. Its id packs the Spark task id with the attempt number. runTask registers a
 * SparkTaskResult under that id and then launches the task. statusUpdate forwards every update to
 * the driver. On a terminal state it removes the result from the map and sets it, which wakes any
 * thread waiting in waitForTaskFailedReason. start registers with the driver, and stop sends a
 * removal message and stops the executor.
 */
package org.apache.spark.scheduler.cluster.mr3

import java.io.NotSerializableException
import java.nio.ByteBuffer

import org.apache.spark._
import org.apache.spark.TaskState.TaskState
import org.apache.spark.executor.{Executor, ExecutorBackend}
import org.apache.spark.internal.Logging
import org.apache.spark.resource.{ResourceInformation, ResourceProfile}
import org.apache.spark.scheduler.cluster.CoarseGrainedClusterMessages.{RegisterExecutor, RemoveExecutor, StatusUpdate}
import org.apache.spark.scheduler.{ExecutorLossReason, TaskDescription}

import scala.collection.mutable

class SparkTaskResult {

  /**
   * The value is null while the task runs, None once it has finished, and Some(serialized reason,
   * fatal flag) once it has failed.
   */
  var taskFailedReason: Option[(ByteBuffer, Boolean)] = null

  @throws(classOf[InterruptedException])
  def waitForTaskFailedReason(): Option[(ByteBuffer, Boolean)] = this.synchronized {
    // The loop re-checks after each wakeup and returns as soon as any non-null value is set,
    // including None.
    while (taskFailedReason == null) wait()
    taskFailedReason
  }

  def setTaskFailedReason(taskFailedReason: Option[(ByteBuffer, Boolean)]): Unit = this.synchronized {
    // if TaskFailedReason is None, it means TaskState.FINISHED
    this.taskFailedReason = taskFailedReason
    notifyAll()
  }
}

object MR3ExecutorBackend {

  def createSparkEnv(
      sparkConf: SparkConf,
      executorId: String,
      hostName: String,
      vcores: Int,
      ioEncryptionKey: Option[Array[Byte]],
      isLocal: Boolean): SparkEnv = {
    // Precondition: this JVM must have no live SparkEnv.
    assert(SparkEnv.get == null || SparkEnv.get.isStopped)
    SparkEnv.createExecutorEnv(sparkConf, executorId, hostName, hostName, vcores, ioEncryptionKey, isLocal)
  }

  type SparkTaskID = Long
  type MR3TaskID = Long

  /**
   * Shifting right drops the low 8 bits that hold the attempt. For example, toMr3TaskId(5, 3) =
   * 1280 + 3 = 1283, and 1283 >> 8 = 5.
   */
  def toSparkTaskId(taskId: MR3TaskID): SparkTaskID = taskId >> 8

  // (sparkTaskId, taskAttemptIdId) -> mr3TaskId
  // for TaskAttempt in MR3, taskAttemptIdId corresponds to attempt part in taskAttemptId
  def toMr3TaskId(taskId: SparkTaskID, taskAttemptIdId: Int): MR3TaskID = {
    // taskAttemptIdId must fit in the lower 8 bits
    assert(taskAttemptIdId < 256)
    (taskId << 8) + taskAttemptIdId
  }
}

class MR3ExecutorBackend @throws(classOf[Exception]) (driverUrl: String, executorId: String, hostName: String, isLocal: Boolean) extends ExecutorBackend with Logging {

  import MR3ExecutorBackend._

  /**
   * SparkEnv.get supplies the environment, so createSparkEnv must run before this backend is
   * constructed.
   */
  private[this] val executor: Executor =
    new Executor(executorId, hostName, SparkEnv.get, resources = Map.empty[String, ResourceInformation], isLocal = isLocal)

  private[this] val driver = SparkEnv.get.rpcEnv.setupEndpointRefByURI(driverUrl)
  if (driver == null) {
    throw new SparkException(s"Failed to establish a connection to Driver: $driverUrl")
  }

  /**
   * Access is guarded by this.synchronized. runTask adds an entry and the terminal statusUpdate
   * removes it.
   */
  private[this] val sparkTaskResultMap = new mutable.HashMap[MR3TaskID, SparkTaskResult]()

  logInfo(s"Created MR3ExecutorBackend: $driverUrl, $executorId")

  @throws(classOf[Exception])
  def start(): Unit = {
    logInfo(s"Registering MR3ExecutorBackend to Driver: $driverUrl, $executorId")

    // Registers with a null executor ref, port 0 and empty maps. askSync blocks until the driver
    // replies.
    val msg = RegisterExecutor(executorId, null, hostName, 0, Map.empty, Map.empty, Map.empty, ResourceProfile.DEFAULT_RESOURCE_PROFILE_ID)
    driver.askSync[Boolean](msg)
  }

  def stop(reason: String): Unit = {
    logInfo(s"Stopping MR3ExecutorBackend $executorId: $reason")

    driver.send(RemoveExecutor(executorId, new ExecutorLossReason(reason)))

    executor.stop()
  }

  def runTask(vertexCommonPayload: ByteBuffer, taskPayload: ByteBuffer,
              sparkTaskResult: SparkTaskResult, mr3TaskAttemptIdId: Int): MR3TaskID = {

    val vertexCommonTaskDescription: TaskDescription = TaskDescription.decode(vertexCommonPayload)

    val taskDescription: TaskDescription = TaskDescription.decode(taskPayload)
    val sparkTaskId: SparkTaskID = taskDescription.taskId
    val mr3TaskId: MR3TaskID = toMr3TaskId(sparkTaskId, mr3TaskAttemptIdId)

    // The result is registered before launchTask, so executor threads calling statusUpdate always
    // find the entry.
    this.synchronized {
      sparkTaskResultMap.put(mr3TaskId, sparkTaskResult)
    }

    val newTaskDescription = {
      // The incoming attempt number must be 0, because this attempt number is replaced by the MR3
      // attempt.
      assert(taskDescription.attemptNumber == 0)
      // Files, jars, archives and properties come from the vertex-wide description, and every
      // other field comes from the per-task one.
      new TaskDescription(taskId = mr3TaskId,
                          attemptNumber = mr3TaskAttemptIdId,
                          taskDescription.executorId,
                          taskDescription.name,
                          taskDescription.index,
                          taskDescription.partitionId,
                          addedFiles = vertexCommonTaskDescription.addedFiles,
                          addedJars = vertexCommonTaskDescription.addedJars,
                          addedArchives = vertexCommonTaskDescription.addedArchives,
                          vertexCommonTaskDescription.properties,
                          taskDescription.resources,
                          taskDescription.serializedTask)
    }
    executor.launchTask(this, newTaskDescription)

    // return mr3TaskId so that it can be passed to killTask()
    mr3TaskId
  }

  /**
   * The id must be the packed one returned by runTask, because that is the id the executor
   * launched the task under.
   */
  def killTask(mr3TaskId: MR3TaskID): Unit = {
    executor.killTask(mr3TaskId, interruptThread = true, reason = s"Aborting Spark task: $mr3TaskId")
  }

  private[this] val emptyResource = Map.empty[String, ResourceInformation]

  /**
   * mr3TaskId is the packed id, and it is forwarded unchanged to the driver.
   */
  override def statusUpdate(mr3TaskId: MR3TaskID, state: TaskState, data: ByteBuffer): Unit = {
    val buffer = if (isLocal) {
      // in local mode, send a rewound read-only view of the data
      data.asReadOnlyBuffer.rewind()
    } else {
      data
    }

    val msg = StatusUpdate(executorId, mr3TaskId, state, buffer, emptyResource)
    driver.send(msg)

    if (TaskState.isFinished(state)) {
      // None for FINISHED, otherwise the serialized reason and whether the failure is fatal
      val taskFailedReason: Option[(ByteBuffer, Boolean)] = {
        if (state == TaskState.FINISHED) {
          None
        } else {
          val serializer = SparkEnv.get.closureSerializer.newInstance()
          val classLoader = Thread.currentThread().getContextClassLoader
          // A failure is fatal only for an ExceptionFailure whose class is
          // NotSerializableException or TaskOutputFileAlreadyExistException. Any deserialization
          // error yields false.
          val isFatal = try {
            val sparkTaskFailedReason = serializer.deserialize[TaskFailedReason](data, classLoader)
            sparkTaskFailedReason match {
              case exceptionFailure: ExceptionFailure =>
                exceptionFailure.className == classOf[NotSerializableException].getName ||
                exceptionFailure.className == classOf[TaskOutputFileAlreadyExistException].getName
              case _ => false
            }
          } catch {
            case e: ClassNotFoundException =>
              logError("Could not deserialize TaskEndReason: ClassNotFound with classloader " + classLoader)
              false
            case _: Throwable =>
              false
          }

          Some((data, isFatal))
        }
      }

      val sparkTaskResult = {
        this.synchronized {
          // Each task may reach a terminal state only once; a second terminal update would fail
          // this assertion.
          assert(sparkTaskResultMap.isDefinedAt(mr3TaskId))
          sparkTaskResultMap.remove(mr3TaskId).get
        }
      }
      // The result is set after the backend lock is released, and setting it takes only the
      // result's own lock.
      sparkTaskResult.setTaskFailedReason(taskFailedReason)

      logInfo(s"Finishing Spark task: $mr3TaskId, $state")
    } else {
      logDebug(s"Updating Spark task: $mr3TaskId, $state")
    }
  }
}
