// Stand-in for the host's common API (mr3.api.common): only the members that this runtime uses.
package mr3.api.common

import java.nio.ByteBuffer

case class Logger(log: org.slf4j.Logger) {
  def debug(msg: String): Unit = log.debug(msg)
  def info(msg: String): Unit = log.info(msg)
  def warn(msg: String): Unit = log.warn(msg)
  def warn(msg: String, t: Throwable): Unit = log.warn(msg, t)
  def error(msg: String, t: Throwable): Unit = log.error(msg, t)
}

class MR3Conf(masterMode: String, amWorkerMode: String) {
  def getMasterMode: String = masterMode
  def getAmWorkerMode: String = amWorkerMode
}

object MR3Constants {
  val MR3_MASTER_MODE_LOCAL_THREAD = "local-thread"
  val MR3_WORKER_MODE_LOCAL = "local"
}

class UserPayload(payload: ByteBuffer) {
  /** A fresh read-only view on each call, so a reader that consumes it leaves the payload whole. */
  def getPayload: ByteBuffer = payload.asReadOnlyBuffer()
}
