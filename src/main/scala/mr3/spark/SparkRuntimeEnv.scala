/*
 * Connects Spark to the MR3 runtime hooks. SparkRuntimeEnv returns empty results for the
 * local-directory and service-metadata hooks. It builds vertex managers through
 * SparkVertexManager, picks a worker or daemon processor by class name, and converts user code
 * events to and from UserCodeEventProto. SparkContainerWorkerEnv holds a single MR3ExecutorBackend
 * for each container worker, guarded by one lock. The backend is created once, getExecutorBackend
 * waits for it, and shutdown stops it once. SparkRuntimeTaskEnv only carries the handler execution
 * context for a task.
 */
package mr3.spark

import java.net.InetAddress
import java.nio.ByteBuffer

import mr3.MessageAPI
import mr3.api._
import mr3.api.common._
import mr3.api.dag._
import mr3.api.worker._
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.hadoop.yarn.api.ApplicationConstants
import org.apache.spark.scheduler.cluster.mr3.MR3ExecutorBackend
import org.apache.spark.{SparkConf, SparkEnv}
import org.apache.tez.common.counters.TezCounters
import coop.plausible.nx.UncheckedExceptions
import mr3.worker.ContainerWorker
import scala.concurrent.ExecutionContextExecutorService

@UncheckedExceptions
class SparkContainerWorkerEnv(mr3Conf: MR3Conf, containerEnv: java.util.Map[String, String],
                              val isInKubernetes: Boolean, instanceId: Int) extends ContainerWorkerEnv {

  val containerId = containerEnv.get(ApplicationConstants.Environment.CONTAINER_ID.name)
  // Outside Kubernetes the container id becomes part of the executor id, so construction fails
  // with IllegalArgumentException when the variable is absent or empty.
  require(containerId != null && containerId.length > 0, "Environment.CONTAINER_ID should be set")

  /**
   * Guards executorBackend and stopExecutorBackendCalled. It is also the monitor that
   * getExecutorBackend waits on and createExecutorBackend notifies.
   */
  private[this] val executorBackendLock = new Object()
  private[this] var executorBackend: MR3ExecutorBackend = null
  /**
   * Set only after a stop has reached an existing backend. A stop that comes before creation only
   * logs a warning, and a later stop call can still stop the backend.
   */
  private[this] var stopExecutorBackendCalled = false

  def shutdown(): Unit = stopExecutorBackend()

  def shutdownDag(dagIdId: Int): Unit = {}

  def shutdownVertex(dagIdId: Int, vertexIdId: Int): Unit = {}

  @throws[Exception]
  def createExecutorBackend(driverUrl: String, sparkConf: SparkConf, ioEncryptionKey: Option[Array[Byte]]): Unit =
    // Creates and starts the backend at most once for this env. Later calls only log a warning,
    // even when they pass a different driverUrl. The whole body holds the lock, so waiting getters
    // resume only after start() has returned.
    executorBackendLock.synchronized {
      if (executorBackend == null) {
        // In Kubernetes the host is given as an IP address; elsewhere the local host name is used.
        val hostName =
          if (isInKubernetes)
            InetAddress.getLocalHost.getHostAddress
          else
            InetAddress.getLocalHost.getHostName
        val masterMode = mr3Conf.getMasterMode
        val workerMode = mr3Conf.getAmWorkerMode
        // Builds the executor id as a prefix, then "#", then the instance number. With containerId
        // c_01 and instanceId 2 the id is c_01#2. In Kubernetes the NM_HOST environment value
        // takes the place of the container id.
        val executorId =
          if (isInKubernetes) {
            val logicalHost = System.getenv(ApplicationConstants.Environment.NM_HOST.name)
            s"${logicalHost}#${instanceId}"
          }
          else
            s"${containerId}#${instanceId}"
        ContainerWorker.LOG.info("Creating MR3ExecutorBackend: " + driverUrl + ", " + hostName + ", " + executorId)
        executorBackend =
          if (masterMode == MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD && workerMode == MR3Constants.MR3_WORKER_MODE_LOCAL) {
            // local thread master with local worker: reuse the SparkEnv already running in this process
            assert (SparkEnv.get != null)
            new MR3ExecutorBackend(driverUrl, executorId, hostName, isLocal = true)
          } else {
            // Any other master and worker mode combination first builds a SparkEnv for this
            // executor with one vcore and the optional IO encryption key, and only then constructs
            // the backend.
            MR3ExecutorBackend.createSparkEnv(sparkConf, executorId, hostName, vcores = 1, ioEncryptionKey, isLocal = false)     // cores = 1
            new MR3ExecutorBackend(driverUrl, executorId, hostName, isLocal = false)
          }
        executorBackend.start()
        // Wakes the threads blocked in getExecutorBackend now that the field is set and the
        // backend has started.
        executorBackendLock.notifyAll()
      } else {
        ContainerWorker.LOG.warn("MR3ExecutorBackend already created: " + driverUrl)
      }
    }

  /**
   * After one successful stop the flag makes repeat calls, including those through shutdown, do
   * nothing.
   */
  def stopExecutorBackend(): Unit = executorBackendLock.synchronized {
    if (!stopExecutorBackendCalled) {
      if (executorBackend != null) {
        ContainerWorker.LOG.info("Stopping MR3ExecutorBackend")
        executorBackend.stop("Stop requested by ContainerWorker")
        stopExecutorBackendCalled = true
      } else {
        ContainerWorker.LOG.warn("No MR3ExecutorBackend to stop")
      }
    }
  }

  // blocks until createExecutorBackend() has set the backend
  @throws[InterruptedException]
  def getExecutorBackend(): MR3ExecutorBackend = executorBackendLock.synchronized {
    // The loop checks the field again after every wake-up, which covers spurious wake-ups. wait()
    // releases the lock, so createExecutorBackend can still enter while a getter is waiting.
    while (executorBackend == null) {
      executorBackendLock.wait()
    }
    executorBackend
  }
}

/**
 * Holds only the handler execution context; initialize and close have nothing to set up or
 * release.
 */
class SparkRuntimeTaskEnv(val handlerExecutionContext: ExecutionContextExecutorService)
                         extends RuntimeTaskEnv {

  def initialize(): Unit = {}

  def close(): Unit = {}
}

private[spark] class SparkRuntimeEnv extends RuntimeEnv {

  /**
   * The hooks from here to updateEnvForServiceProviderMetaData report nothing: no local paths to
   * check or delete, and no service metadata or environment entries.
   */
  def initializeLocalDirs(mr3Conf: MR3Conf, localDirs: Array[String]): Unit = {}

  def getServiceConsumerMetaData (credentials: Credentials, conf: Configuration): Map[String, ByteBuffer] = Map.empty

  def getLocalPathsToCheckDelete(localDirs: Array[String], dagIdId: Int, conf: Configuration): (Array[Path], Array[Path]) =
    (Array.empty[Path], Array.empty[Path])

  def getVertexLocalPathToDelete(localDirs: Array[String], dagIdId: Int, containerId: String, vertexIdId: Int, conf: Configuration): Array[Path] =
    Array.empty[Path]

  def getEnvForServiceProviderMetaDataInLocalWorkerMode(conf: Configuration): Map[String, String] = Map.empty

  def updateEnvForServiceProviderMetaData(containerEnv: java.util.Map[String, String], isInKubernetes: Boolean, mr3Conf: MR3Conf): Unit =
    {}

  def getEdgeManagerPlugin(edge: EdgeRuntime, descriptor: EdgeManagerPluginDescriptor): EdgeManagerPlugin =
    { assert(false); null }

  def getInputInitializer(vertex: WorkerVertexRuntime, input: RootInput, runContext: DAGAppContext,
                          rootInputInitializerManager: RootInputInitializerManagerRuntime): InputInitializer =
    { assert(false); null }

  /**
   * Both kinds of vertex manager come from the SparkVertexManager factories, which receive the
   * same arguments.
   */
  def getWorkerVertexManager(vertex: WorkerVertexRuntime, runContext: DAGAppContext,
                             pluginDescriptor: VertexManagerPluginDescriptor): VertexManager[WorkerVertexManagerEvent] =
    SparkVertexManager.createWorkerVertexManager(vertex, runContext, pluginDescriptor)

  def getDaemonVertexManager(vertex: DaemonVertexRuntime, runContext: DAGAppContext,
                             pluginDescriptor: VertexManagerPluginDescriptor): VertexManager[DaemonVertexManagerEvent] =
    SparkVertexManager.createDaemonVertexManager(vertex, runContext, pluginDescriptor)

  def getOutputCommitter(vertex: WorkerVertexRuntime, output: LeafOutput, runContext: DAGAppContext): OutputCommitter =
    { assert(false); null }

  def createContainerWorkerEnv(mr3Conf: MR3Conf, credentials: Credentials, containerEnv: java.util.Map[String, String],
                               runExecutionContext: ExecutionContextExecutorService, isInKubernetes: Boolean, instanceId: Int): SparkContainerWorkerEnv =
    // Only mr3Conf, containerEnv, isInKubernetes and instanceId reach the worker env; credentials
    // and the run execution context are not passed on.
    new SparkContainerWorkerEnv(mr3Conf, containerEnv, isInKubernetes, instanceId)

  def createRuntimeTaskEnv(taskRunnerContext: TaskRunnerContext, taskSpec: TaskSpec, taskAttemptId: TaskAttemptID,
                           taskUgi: UserGroupInformation, handlerExecutionContext: ExecutionContextExecutorService): SparkRuntimeTaskEnv =
    // A new task env is created for each task attempt, and it keeps nothing but the handler
    // execution context.
    new SparkRuntimeTaskEnv(handlerExecutionContext)

  def getLogicalInput(runtimeTaskContext: RuntimeTaskContext, inputCounters: TezCounters,
                      inputSpec: InputSpec, inputIndex: Int, metaData: LogicalInputSourceMetaData): LogicalInput =
    { assert(false); null }

  def getLogicalOutput(runtimeTaskContext: RuntimeTaskContext, outputCounters: TezCounters,
                       outputSpec: OutputSpec, outputIndex: Int, srcMetaData: LogicalOutputSourceMetaData): LogicalOutput =
    { assert(false); null }

  def getMergedLogicalInput(runtimeTaskContext: RuntimeTaskContext, groupInputSpec: GroupInputSpec,
                            componentLogicalInputs: List[LogicalInput]): MergedLogicalInput =
    { assert(false); null }

  def getProcessor(runtimeTaskContext: RuntimeTaskContext, vertexCounters: TezCounters): Processor = {
    val className = runtimeTaskContext.taskSpec.vertexCommonTaskSpec.processorDescriptor.className
    // The match on the SPARK.WORKER prefix ignores case, so spark.worker.Foo gives a
    // SparkWorkerProcessor. Every other class name, with no further check, gives a
    // SparkDaemonProcessor.
    if (className.toUpperCase.startsWith("SPARK.WORKER"))
      new SparkWorkerProcessor(runtimeTaskContext, vertexCounters)
    else
      new SparkDaemonProcessor(runtimeTaskContext, vertexCounters)
  }

  /**
   * The stop request is a single shared object. The joining and leaving events carry only the
   * numeric dagId.id, not the DAGID itself.
   */
  def daemonTaskAttemptStopRequestEvent: EventToProcessor = TaskAttemptStopRequestEvent

  def daemonTaskAttemptDagJoiningEvent(dagId: DAGID): EventToProcessor = TaskAttemptDAGJoiningEvent(dagId.id)

  def daemonTaskAttemptDagLeavingEvent(dagId: DAGID): EventToProcessor = TaskAttemptDAGLeavingEvent(dagId.id)

  def getInputFailedEvent(version: Int): RuntimeEnv.RouteEvent =
    { assert(false); null }

  def isTaskAttemptOutput(routeEvent: RuntimeEnv.RouteEvent, expectedVersion: Int): Boolean =
    { assert(false); false }

  /**
   * Each event kind maps to exactly one proto event type. Spark processor events and DAG joining
   * or leaving events also fill a payload field through SparkUserCodeEvent.encode, while the stop
   * request sends only its type.
   */
  def encodeProto(event: UserCodeEvent): MessageAPI.UserCodeEventProto = event match {
    case event: SparkProcessorEvent =>
      MessageAPI.UserCodeEventProto.newBuilder()
        .setEventType(MessageAPI.UserCodeEventProto.EventType.SPARK_PROCESSOR_EVENT)
        .setSparkProcessorEvent(SparkUserCodeEvent.encode(event)).build()

    case TaskAttemptStopRequestEvent =>
      MessageAPI.UserCodeEventProto.newBuilder()
        .setEventType(MessageAPI.UserCodeEventProto.EventType.TASK_ATTEMPT_STOP_REQUEST_EVENT).build()

    case event: TaskAttemptDAGJoiningEvent =>
      MessageAPI.UserCodeEventProto.newBuilder()
        .setEventType(MessageAPI.UserCodeEventProto.EventType.TASK_ATTEMPT_DAG_JOINING_EVENT)
        .setTaskAttemptDagJoiningEvent(SparkUserCodeEvent.encode(event)).build()

    case event: TaskAttemptDAGLeavingEvent =>
      MessageAPI.UserCodeEventProto.newBuilder()
        .setEventType(MessageAPI.UserCodeEventProto.EventType.TASK_ATTEMPT_DAG_LEAVING_EVENT)
        .setTaskAttemptDagLeavingEvent(SparkUserCodeEvent.encode(event)).build()

    case EmptyUserCodeEvent =>
      assert(false)
      RuntimeEnv.emptyUserCodeEvent
  }

  /**
   * Reverses encodeProto: the event type decides which payload field is read, and the stop and
   * empty types map back to their singleton objects. An event type outside the five listed here
   * ends in a MatchError.
   */
  def decodeProto(proto: MessageAPI.UserCodeEventProto): UserCodeEvent =
    proto.getEventType match {
      case MessageAPI.UserCodeEventProto.EventType.SPARK_PROCESSOR_EVENT =>
        SparkUserCodeEvent.decode(proto.getSparkProcessorEvent)
      case MessageAPI.UserCodeEventProto.EventType.TASK_ATTEMPT_STOP_REQUEST_EVENT =>
        TaskAttemptStopRequestEvent
      case MessageAPI.UserCodeEventProto.EventType.TASK_ATTEMPT_DAG_JOINING_EVENT =>
        SparkUserCodeEvent.decode(proto.getTaskAttemptDagJoiningEvent)
      case MessageAPI.UserCodeEventProto.EventType.TASK_ATTEMPT_DAG_LEAVING_EVENT =>
        SparkUserCodeEvent.decode(proto.getTaskAttemptDagLeavingEvent)
      case MessageAPI.UserCodeEventProto.EventType.EMPTY_USER_CODE_EVENT =>
        EmptyUserCodeEvent
    }

  def getShuffleHandlerSpec(conf: Configuration): (String, String, String, UserPayload) = {
    assert(false)
    null
  }
}
