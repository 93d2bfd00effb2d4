package mr3.spark

import com.google.protobuf.ByteString

import mr3.MessageAPI
import mr3.api.EventToProcessor

// event type for sending TaskAttemptStopRequest to Processor
// no corresponding object for protobuf
object TaskAttemptStopRequestEvent extends EventToProcessor

// notifies the processor about the join of a new DAG
case class TaskAttemptDAGJoiningEvent(dagIdId: Int) extends EventToProcessor

// notifies the processor about the leave of an existing DAG
case class TaskAttemptDAGLeavingEvent(dagIdId: Int) extends EventToProcessor

// user event carrying an opaque payload for the processor
case class SparkProcessorEvent(payload: ByteString) extends EventToProcessor

/**
 * Overloads are chosen by static type; TaskAttemptStopRequestEvent has no codec here.
 */
object SparkUserCodeEvent {
  /**
   * setPayload throws NullPointerException on a null payload, so every SparkProcessorEvent must
   * carry a non-null ByteString; an empty one round-trips unchanged.
   */
  def encode(event: SparkProcessorEvent): MessageAPI.SparkProcessorEventProto = {
    MessageAPI.SparkProcessorEventProto.newBuilder()
      .setPayload(event.payload)
      .build()
  }

  def decode(proto: MessageAPI.SparkProcessorEventProto): SparkProcessorEvent = {
    SparkProcessorEvent(proto.getPayload)
  }

  def encode(event: TaskAttemptDAGJoiningEvent): MessageAPI.TaskAttemptDAGJoiningEventProto = {
    MessageAPI.TaskAttemptDAGJoiningEventProto.newBuilder()
      .setDagIdId(event.dagIdId)
      .build()
  }

  /**
   * An unset dagIdId decodes as 0 rather than failing, so a missing id cannot be told apart from
   * DAG id 0.
   */
  def decode(proto: MessageAPI.TaskAttemptDAGJoiningEventProto): TaskAttemptDAGJoiningEvent = {
    TaskAttemptDAGJoiningEvent(proto.getDagIdId)
  }

  def encode(event: TaskAttemptDAGLeavingEvent): MessageAPI.TaskAttemptDAGLeavingEventProto = {
    MessageAPI.TaskAttemptDAGLeavingEventProto.newBuilder()
      .setDagIdId(event.dagIdId)
      .build()
  }

  def decode(proto: MessageAPI.TaskAttemptDAGLeavingEventProto): TaskAttemptDAGLeavingEvent = {
    TaskAttemptDAGLeavingEvent(proto.getDagIdId)
  }

}
