// Stand-in for the host's mixin that makes a vertex manager handle events asynchronously.
package mr3.common

import mr3.api.dag.VertexManager

import scala.concurrent.Future
import scala.util.Try

/** Hands each event to handle() on asyncExecutionContext, one at a time, in the order given. */
trait AsyncHandling[E] extends VertexManager[E] {
  private[this] var lastEvent: Future[Unit] = Future.unit

  def sendEvent(event: E): Unit = synchronized {
    lastEvent = lastEvent.transform(_ => Try(handle(event)))(asyncExecutionContext)
  }
}
