/*
 * Runs a Spark executor backend inside a container task: run blocks the task thread until the
 * daemon is finished, while events passed to handleEvents start or stop the backend. A
 * SparkProcessorEvent payload is parsed into an address and a configuration, the process
 * LOCAL_DIRS is redirected to per-DAG, per-container directories while the backend is created, and
 * the creating DAG id is recorded in ContainerWorker. A stop request, an abort or a setup failure
 * stops the backend and sets a flag under a shared monitor, which wakes run; a recorded setup
 * exception is then rethrown from run.
 */
package mr3.spark

import java.util

import mr3.DAGAPI
import mr3.api.UserCodeEvent
import mr3.api.common.Logger
import mr3.api.worker._
import mr3.worker.ContainerWorker
import org.apache.hadoop.yarn.api.ApplicationConstants
import org.apache.spark.SparkConf
import org.apache.tez.common.counters.TezCounters
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

object SparkDaemonProcessor {
  val LOG = Logger(LoggerFactory.getLogger(classOf[SparkDaemonProcessor].getSimpleName))
}

class SparkDaemonProcessor(runtimeTaskContext: RuntimeTaskContext, vertexCounters: TezCounters)
  extends Processor {
  import SparkDaemonProcessor.LOG

  /**
   * Monitor shared by run and notifyFinished; isFinished only ever changes from false to true.
   */
  private[this] val runThreadWaitCond = new Object
  private[this] var isFinished = false

  /**
   * Set only when setup fails; run rethrows it after waking.
   */
  private[this] var executorException: Option[Exception] = None

  override def initialize(): Unit = {
    LOG.debug(
      "Spark daemon initialize(): "
        + runtimeTaskContext.taskSpec.vertexCommonTaskSpec.processorDescriptor
    )
  }

  override def run(logicalInputs: Map[String, FrameworkLogicalInput],
                   logicalOutputs: Map[String, FrameworkLogicalOutput]): Unit = {
    // The daemon task is wired with no logical inputs or outputs.
    assert(logicalInputs.isEmpty && logicalOutputs.isEmpty)

    LOG.info(
      "Spark daemon run(): "
        + runtimeTaskContext.taskSpec.vertexCommonTaskSpec.processorDescriptor
    )

    runThreadWaitCond.synchronized {
      // Looping on the flag covers spurious wakeups and the case where notifyFinished ran before
      // run started waiting.
      while (!isFinished) {
        runThreadWaitCond.wait()
      }
      executorException.foreach { e => throw e}
    }
  }

  override def handleEvents(events: List[UserCodeEvent]): Unit = {
    events.foreach(handleEvent)
  }

  private def handleEvent(event: UserCodeEvent): Unit = {
    event match {
      case SparkProcessorEvent(payload) =>
        val daemonConfigProto = DAGAPI.DaemonConfigProto.parseFrom(payload)
        val address = daemonConfigProto.getAddress
        val (config, ioEncryptionKey) = createConfigAndIOEncryptionKey(daemonConfigProto.getConfig)

        // LOCAL_DIRS is pointed at per-DAG, per-container directories while the executor backend is created
        val currentLocalDirs = System.getenv(ApplicationConstants.Environment.LOCAL_DIRS.name())
        val creatorDagId = runtimeTaskContext.taskAttemptId.dagId.toString
        val containerId = runtimeTaskContext.taskRunnerContext.containerWorkerEnv.containerId
        // Example: local dirs /d1 and /d2, DAG id dag_1 and container c7 give
        // "/d1/dag_1/c7,/d2/dag_1/c7".
        val localDirsForDiskBlockManager = runtimeTaskContext.taskRunnerContext.localDirs.map(_ + "/" + creatorDagId + "/" + containerId).mkString(",")
        try {
          // the process environment is modified through the backing map of System.getenv()
          val env = System.getenv()
          // System.getenv returns a read-only view; its wrapped map is reached through field m, so
          // the put changes what later getenv calls in this JVM see.
          val field = env.getClass.getDeclaredField("m")
          field.setAccessible(true)
          field.get(env).asInstanceOf[util.Map[String, String]].put(ApplicationConstants.Environment.LOCAL_DIRS.name, localDirsForDiskBlockManager)
          LOG.info(s"Setting local directories for Spark Executor in LOCAL_DIRS: $localDirsForDiskBlockManager")

          // The finally block puts back the previous LOCAL_DIRS, or removes it if it was unset, so
          // only backend creation sees the redirected directories, even when creation fails.
          try setupSparkDaemon(address, config, ioEncryptionKey) finally {
            if (currentLocalDirs != null)
              field.get(env).asInstanceOf[util.Map[String, String]].put(ApplicationConstants.Environment.LOCAL_DIRS.name, currentLocalDirs)
            else
              field.get(env).asInstanceOf[util.Map[String, String]].remove(ApplicationConstants.Environment.LOCAL_DIRS.name)
          }
          LOG.info(s"Adding to the set of creator DAGs: $creatorDagId")
          // The set lives in the ContainerWorker companion and is shared, hence the lock.
          ContainerWorker.creatorDagIds.synchronized {
            ContainerWorker.creatorDagIds += creatorDagId
          }
        } catch {
          // Any exception, including reflection failures, is recorded and the daemon terminated,
          // so the blocked run call throws it.
          case ex: Exception =>
            LOG.error(s"Failed to set up Spark daemon: $address", ex)
            executorException = Some(ex)
            terminateSparkDaemon()
        }

      case TaskAttemptStopRequestEvent =>
        terminateSparkDaemon()

      // DAG joining and leaving are only logged.
      case TaskAttemptDAGJoiningEvent(dagIdId) =>
        LOG.info(s"Spark daemon DAG joining: $dagIdId")

      case TaskAttemptDAGLeavingEvent(dagIdId) =>
        LOG.info(s"Spark daemon DAG leaving: $dagIdId")
    }
  }

  override def close(): Unit = {
    LOG.debug(
      "Spark daemon close(): "
        + runtimeTaskContext.taskSpec.vertexCommonTaskSpec.processorDescriptor
    )
  }

  /**
   * The thread argument is unused; stopping the backend releases run.
   */
  override def abort(runtimeTaskThread: Thread): Unit = {
    terminateSparkDaemon()
  }

  override def setupThread(): Unit = {
    // do nothing
  }

  override def cleanThread(): Unit = {
    // do nothing
  }

  private def createConfigAndIOEncryptionKey(configProto: DAGAPI.ConfigurationProto):
      (SparkConf, Option[Array[Byte]]) = {
    // Passing false skips loading spark.* system properties, so the conf holds only the keys from
    // the proto.
    val conf = new SparkConf(false)
    var ioEncryptionKey: Option[Array[Byte]] = None

    for (keyValue <- configProto.getConfKeyValuesList.asScala) {
      keyValue.getKey match {
        // The encryption key is kept as raw bytes and never placed in the conf.
        case "spark.mr3.io.encryption.key" =>
          ioEncryptionKey = Some(keyValue.getValueBytes.toByteArray)

        case key =>
          conf.set(key, keyValue.getValue)
      }
    }

    (conf, ioEncryptionKey)
  }

  @throws[Exception]
  private def setupSparkDaemon(address: String, config: SparkConf, ioEncryptionKey: Option[Array[Byte]]): Unit = {
    // Throws ClassCastException if the container environment is not a SparkContainerWorkerEnv.
    val containerWorkerEnv = runtimeTaskContext.taskRunnerContext.containerWorkerEnv.asInstanceOf[SparkContainerWorkerEnv]
    containerWorkerEnv.createExecutorBackend(address, config, ioEncryptionKey)
  }

  private def terminateSparkDaemon(): Unit = {
    val containerWorkerEnv = runtimeTaskContext.taskRunnerContext.containerWorkerEnv.asInstanceOf[SparkContainerWorkerEnv]
    containerWorkerEnv.stopExecutorBackend()

    notifyFinished()
  }

  /**
   * Setting the flag and notifying under the same lock as run's check keeps the wakeup from being
   * lost.
   */
  private def notifyFinished(): Unit = {
    runThreadWaitCond.synchronized {
      isFinished = true
      runThreadWaitCond.notifyAll()
    }
  }
}
