// Stand-in for the host's container worker: only the members that this runtime uses.
package mr3.worker

import mr3.api.common.Logger
import org.slf4j.LoggerFactory

import scala.collection.mutable

object ContainerWorker {
  val LOG: Logger = Logger(LoggerFactory.getLogger("ContainerWorker"))

  /** Ids of the DAGs that created a daemon in this container. */
  val creatorDagIds: mutable.Set[String] = mutable.Set.empty
}
