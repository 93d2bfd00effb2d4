/*
 * End-to-end checks that run real Spark tasks through the runtime in one JVM. Each test has its
 * own local SparkContext with a DriverStandIn endpoint, which queues executor registrations,
 * finished tasks and removed executors. The test builds a LocalHost container, starts a daemon
 * that registers an executor with that driver, then runs worker vertices whose tasks report back
 * to the queues. Cases cover a mixed success and failure run, an unreachable driver, reuse of one
 * executor backend, an executor env for a non-local container, an unserializable result and
 * aborting a running task.
 */
package org.apache.spark.scheduler.cluster.mr3

import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.concurrent.{CountDownLatch, LinkedBlockingQueue, TimeUnit}

import mr3.DAGAPI
import mr3.api.{DAGID, TaskAttemptID}
import mr3.api.common.MR3Conf
import mr3.spark.SparkContainerWorkerEnv
import mr3.worker.{ContainerWorker, LocalHost}
import org.apache.spark.{SparkConf, SparkEnv, TaskContext, TaskFailedReason}
import org.apache.spark.scheduler.TaskDescription
import org.junit.Assert._
import org.junit.{After, Test}

import scala.collection.JavaConverters._

object SparkExecutorTest {
  /**
   * Kept in an object, so the task body reaches the latch by static reference instead of capturing
   * it.
   */
  val taskStarted = new CountDownLatch(1)
}

class SparkExecutorTest {
  /**
   * A SparkContext for each test instance, stopped after each test, because Spark allows one
   * active SparkContext per JVM.
   */
  private val driver = new DriverStandIn(DriverStandIn.startSparkContext())

  @After def stopDriver(): Unit = driver.sc.stop()

  /**
   * Gives null after a minute, so a missing message fails an assertion instead of hanging the
   * test.
   */
  private def next[T](queue: LinkedBlockingQueue[T]): T = queue.poll(1, TimeUnit.MINUTES)

  @Test def runsTheTasksOfAWorkerVertexOnTheDaemonsExecutor(): Unit = {
    val localDirs = System.getenv("LOCAL_DIRS")
    val host = new LocalHost("container_1")
    val daemon = new host.Daemon(driver.daemonConfig(), DAGID(1))
    // The executor id is the container id, '#', and the instance id, 0 by default.
    assertEquals(List("container_1#0"), driver.registeredExecutors.asScala.toList)
    assertEquals(localDirs, System.getenv("LOCAL_DIRS"))
    assertTrue(ContainerWorker.creatorDagIds.contains(DAGID(1).toString))

    // Two partitions split the four strings as [1, x] and [3, 4]: the first throws
    // NumberFormatException on x, the second sums to 7.
    val (vertexCommon, processorSet) = driver.workerVertex(driver.sc.parallelize(Seq("1", "x", "3", "4"), 2), LocalHost.sum)
    val taskRunners = host.runWorkerVertex(vertexCommon, processorSet, DAGID(1))
    // The payload is a Base64 TaskFailedReason written with the closure serializer, and the
    // failure is reported as not fatal.
    val (payload, isFatal) = taskRunners(0).failure.get
    assertFalse(isFatal)
    val failureData = new ByteArrayInputStream(Base64.getDecoder.decode(payload))
    val reason = SparkEnv.get.closureSerializer.newInstance().deserializeStream(failureData).readObject[TaskFailedReason]()
    assertTrue(reason.toErrorString.startsWith("java.lang.NumberFormatException"))
    // Nothing may follow the one serialized object.
    assertEquals(0, failureData.available)
    assertEquals(None, taskRunners(1).failure)
    // Both tasks reach the driver as status updates; only the Right, from the second task, holds a
    // value, 7.
    assertEquals(Set(7), Seq.fill(2)(next(driver.finishedTasks)._2).flatMap(_.right.toSeq).toSet)

    // Stopping must report no throwable from run() and must make the driver remove the executor.
    assertEquals(None, daemon.stop())
    assertEquals("container_1#0", next(driver.removedExecutors))
    host.shutdown()
  }

  @Test def daemonRethrowsASetupFailure(): Unit = {
    val host = new LocalHost("container_2")
    // Port 1 on loopback is expected to refuse, so the daemon's setup fails.
    val config = DAGAPI.DaemonConfigProto.parseFrom(driver.daemonConfig()).toBuilder
      .setAddress("spark://CoarseGrainedScheduler@127.0.0.1:1").build()
    val daemon = new host.Daemon(config.toByteString.asReadOnlyByteBuffer, DAGID(2))
    // The daemon thread must end on its own after the setup failure; stop() then returns what
    // run() threw.
    daemon.thread.join(60000)
    assertFalse(daemon.thread.isAlive)
    assertTrue(daemon.stop().isDefined)
  }

  @Test def containerWorkerEnvMakesOneExecutorBackend(): Unit = {
    val host = new LocalHost("container_3", instanceId = 3)
    val env = host.containerWorkerEnv.asInstanceOf[SparkContainerWorkerEnv]
    // Called while no daemon has started, so stopping with no backend must not throw.
    env.stopExecutorBackend()
    val daemon = new host.Daemon(driver.daemonConfig(), DAGID(3))
    val backend = env.getExecutorBackend()
    // A second create, even with an unreachable address, must keep the first backend and register
    // no new executor.
    env.createExecutorBackend("spark://CoarseGrainedScheduler@127.0.0.1:1", new SparkConf(false), None)
    assertSame(backend, env.getExecutorBackend())
    assertEquals(List("container_3#3"), driver.registeredExecutors.asScala.toList)
    daemon.stop()
    assertEquals("container_3#3", next(driver.removedExecutors))
  }

  @Test def nonLocalModeMakesAnExecutorEnvOfItsOwn(): Unit = {
    val (vertexCommon, processorSet) = driver.workerVertex(driver.sc.parallelize(Seq("5"), 1), LocalHost.sum)
    val key = Array[Byte](-1, 0, -128, 7)
    val driverEnv = SparkEnv.get
    // With no SparkEnv set, the daemon must build an executor env of its own; the finally block
    // restores the driver's env for later tests.
    SparkEnv.set(null) // as in a container of its own
    try {
      val host = new LocalHost("container_4", new MR3Conf("local-thread", "kubernetes"))
      // The key bytes include -1 and -128, which are not valid UTF-8 text; the runtime must drop
      // the key from the conf and give it to the SecurityManager.
      val daemon = new host.Daemon(driver.daemonConfig(Some(key)), DAGID(4))
      val executorEnv = SparkEnv.get
      assertNotSame(driverEnv, executorEnv)
      assertFalse(executorEnv.conf.contains("spark.mr3.io.encryption.key"))
      assertArrayEquals(key, executorEnv.securityManager.getIOEncryptionKey().get)
      assertEquals(List("container_4#0"), driver.registeredExecutors.asScala.toList)
      host.runWorkerVertex(vertexCommon, processorSet, DAGID(4))
      assertEquals(Right(5), next(driver.finishedTasks)._2)
      daemon.stop()
    } finally {
      SparkEnv.set(driverEnv)
      // Clears the JVM-wide default uncaught-exception handler, so one set during this test does
      // not reach later tests.
      Thread.setDefaultUncaughtExceptionHandler(null)
    }
  }

  @Test def aNotSerializableResultIsFatal(): Unit = {
    val host = new LocalHost("container_5")
    val daemon = new host.Daemon(driver.daemonConfig(), DAGID(5))
    val (vertexCommon, processorSet) =
      // new Object is not serializable, so the result cannot go back to the driver, and the
      // failure must be reported as fatal.
      driver.workerVertex(driver.sc.parallelize(Seq(1), 1), (_: TaskContext, _: Iterator[Int]) => new Object)
    assertTrue(host.runWorkerVertex(vertexCommon, processorSet, DAGID(5)).head.failure.get._2)
    daemon.stop()
  }

  @Test def abortKillsTheRunningTask(): Unit = {
    val host = new LocalHost("container_6")
    val daemon = new host.Daemon(driver.daemonConfig(), DAGID(6))
    val (vertexCommon, processorSet) = driver.workerVertex(driver.sc.parallelize(Seq(1), 1),
      (_: TaskContext, _: Iterator[Int]) => { SparkExecutorTest.taskStarted.countDown(); Thread.sleep(600000) })
    val task = host.scheduleWorkerVertex(processorSet).head
    // duplicate() leaves the payload's position unchanged for the processor that reads it next.
    val sparkTaskId = TaskDescription.decode(task.payload.get.duplicate()).taskId
    val processor = host.workerProcessor(vertexCommon, task, TaskAttemptID(DAGID(6), 1), new LocalHost.PrintingTaskRunner("task"))
    val thread = new Thread(() => LocalHost.runProcessor(processor))
    thread.start()
    assertTrue(SparkExecutorTest.taskStarted.await(1, TimeUnit.MINUTES))
    // The abort must end run(), and the driver must see the task killed under the host id for
    // attempt 1.
    processor.abort(thread)
    thread.join(60000)
    assertFalse(thread.isAlive)
    val (taskId, outcome) = next(driver.finishedTasks)
    assertEquals(MR3ExecutorBackend.toMr3TaskId(sparkTaskId, 1), taskId)
    assertTrue(outcome.left.get.startsWith("TaskKilled"))
    daemon.stop()
  }
}
