// Stand-in for the Spark driver's side of this runtime: its scheduler endpoint (CoarseGrainedScheduler),
// which executors register with and send status updates to, and the payloads that the driver ships to
// the host's daemon and worker vertices. It runs on a real local SparkContext.
package org.apache.spark.scheduler.cluster.mr3

import java.nio.ByteBuffer
import java.util.Properties
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicLong

import com.google.protobuf.ByteString
import mr3.DAGAPI
import org.apache.spark.{SparkConf, SparkContext, TaskContext, TaskFailedReason, TaskState}
import org.apache.spark.executor.TaskMetrics
import org.apache.spark.network.util.JavaUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.rpc.{RpcCallContext, RpcEndpointAddress, ThreadSafeRpcEndpoint}
import org.apache.spark.scheduler.{DirectTaskResult, ResultTask, TaskDescription}
import org.apache.spark.scheduler.cluster.CoarseGrainedClusterMessages.{RegisterExecutor, RemoveExecutor, StatusUpdate}

import scala.collection.mutable

object DriverStandIn {
  /** A local driver, bound to and advertising 127.0.0.1, with no UI. */
  def startSparkContext(): SparkContext = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("mr3-spark")
    .set("spark.driver.host", "127.0.0.1").set("spark.driver.bindAddress", "127.0.0.1").set("spark.ui.enabled", "false"))

  private val nextTaskId = new AtomicLong()
}

class DriverStandIn(val sc: SparkContext) extends ThreadSafeRpcEndpoint {
  override val rpcEnv = sc.env.rpcEnv
  rpcEnv.setupEndpoint("CoarseGrainedScheduler", this)

  val driverUrl: String = RpcEndpointAddress(rpcEnv.address, "CoarseGrainedScheduler").toString

  val registeredExecutors = new LinkedBlockingQueue[String]()
  val removedExecutors = new LinkedBlockingQueue[String]()
  /** Finished tasks, by their id as the executor sent it: Right(the result) or Left(the failure reason). */
  val finishedTasks = new LinkedBlockingQueue[(Long, Either[String, Any])]()

  override def receiveAndReply(context: RpcCallContext): PartialFunction[Any, Unit] = {
    case RegisterExecutor(executorId, _, hostname, _, _, _, _, _) =>
      println(s"Driver: executor $executorId registered from $hostname")
      registeredExecutors.put(executorId)
      context.reply(true)
  }

  override def receive: PartialFunction[Any, Unit] = {
    case StatusUpdate(executorId, taskId, state, data, _) if TaskState.isFinished(state) =>
      val ser = sc.env.closureSerializer.newInstance()
      val outcome =
        if (state == TaskState.FINISHED) Right(ser.deserialize[DirectTaskResult[Any]](data.value).value())
        else Left(ser.deserialize[TaskFailedReason](data.value).toErrorString)
      println(s"Driver: task $taskId on $executorId ${outcome.fold("failed: " + _.takeWhile(_ != '\n'), "returned " + _)}")
      finishedTasks.put((taskId, outcome))
    case _: StatusUpdate =>
    case RemoveExecutor(executorId, reason) =>
      println(s"Driver: executor $executorId removed: $reason")
      removedExecutors.put(executorId)
  }

  /** The daemon vertex's payload: this endpoint's address and the driver's conf. */
  def daemonConfig(ioEncryptionKey: Option[Array[Byte]] = None): ByteBuffer = {
    val config = DAGAPI.ConfigurationProto.newBuilder()
    for ((key, value) <- sc.getConf.getAll) config.addConfKeyValues(DAGAPI.KeyValueProto.newBuilder().setKey(key).setValue(value))
    ioEncryptionKey.foreach { key => config.addConfKeyValues(DAGAPI.KeyValueProto.newBuilder()
      .setKey("spark.mr3.io.encryption.key").setValueBytes(ByteString.copyFrom(key))) }
    DAGAPI.DaemonConfigProto.newBuilder().setAddress(driverUrl).setConfig(config).build().toByteString.asReadOnlyByteBuffer
  }

  /**
   * The worker vertex's payloads for one ResultTask per partition of rdd: the vertex-common
   * TaskDescription, and a ProcessorSetProto of each task's TaskDescription.
   */
  def workerVertex[T, U](rdd: RDD[T], func: (TaskContext, Iterator[T]) => U): (ByteBuffer, ByteBuffer) = {
    val ser = sc.env.closureSerializer.newInstance()
    val taskBinary = sc.broadcast(JavaUtils.bufferToArray(ser.serialize((rdd, func): AnyRef)))
    def describe(taskId: Long, index: Int, task: ByteBuffer) = TaskDescription.encode(new TaskDescription(taskId, 0,
      "driver", s"task $taskId", index, index, mutable.Map.empty, mutable.Map.empty, mutable.Map.empty, new Properties, Map.empty, task))
    val processorSet = DAGAPI.ProcessorSetProto.newBuilder()
    for (partition <- rdd.partitions) {
      val task = new ResultTask(0, 0, taskBinary, partition, Nil, partition.index, new Properties,
        ser.serialize(TaskMetrics.registered).array())
      val taskPayload = describe(DriverStandIn.nextTaskId.getAndIncrement(), partition.index, ser.serialize(task))
      processorSet.addProcessors(DAGAPI.EntityDescriptorProto.newBuilder().setClassName("spark.worker.ResultTask")
        .setUserPayload(DAGAPI.UserPayloadProto.newBuilder().setPayload(ByteString.copyFrom(taskPayload))))
    }
    (describe(-1, -1, ByteBuffer.allocate(0)), processorSet.build().toByteString.asReadOnlyByteBuffer)
  }
}
