// Stand-in for the user's gRPC server: one method of each kind on 127.0.0.1, replies computed from the input.
package io.gatling.standin

import java.io.{ ByteArrayInputStream, File, InputStream }
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.{ ConcurrentLinkedQueue, Executors, TimeUnit }

import scala.jdk.CollectionConverters._

import io.grpc._
import io.grpc.MethodDescriptor.MethodType
import io.grpc.netty.{ GrpcSslContexts, NettyServerBuilder }

final case class ReceivedCall(method: String, remoteAddress: String, headers: Metadata)

object GreeterServer {

  object StringMarshaller extends MethodDescriptor.Marshaller[String] {
    override def stream(value: String): InputStream = new ByteArrayInputStream(value.getBytes(UTF_8))
    override def parse(stream: InputStream): String = new String(stream.readAllBytes(), UTF_8)
  }

  private def method(name: String, methodType: MethodType): MethodDescriptor[String, String] =
    MethodDescriptor
      .newBuilder(StringMarshaller, StringMarshaller)
      .setFullMethodName(MethodDescriptor.generateFullMethodName("greeter.Greeter", name))
      .setType(methodType)
      .build()

  /** Answers `Hello <name>`; an empty name gets INVALID_ARGUMENT, `sleep:<ms>` waits first. */
  val Unary: MethodDescriptor[String, String] = method("SayHello", MethodType.UNARY)

  /** Answers one message per word. */
  val ServerStream: MethodDescriptor[String, String] = method("Split", MethodType.SERVER_STREAMING)

  /** Answers once, at half-close, with all the words received. */
  val ClientStream: MethodDescriptor[String, String] = method("Collect", MethodType.CLIENT_STREAMING)

  /** Answers each message at once and ends at half-close. */
  val BidiStream: MethodDescriptor[String, String] = method("Echo", MethodType.BIDI_STREAMING)

  /** Starts a server on a free port of 127.0.0.1, with TLS when a certificate and key file are given. */
  def start(tls: Option[(File, File)] = None): GreeterServer = new GreeterServer(tls)
}

final class GreeterServer private (tls: Option[(File, File)]) {
  import GreeterServer._

  private val received = new ConcurrentLinkedQueue[ReceivedCall]
  private val scheduler = Executors.newSingleThreadScheduledExecutor()

  private def handler(onRequest: (ServerCall[String, String], String) => Unit, onEnd: ServerCall[String, String] => Unit): ServerCallHandler[String, String] =
    (call, headers) => {
      val remoteAddress = String.valueOf(call.getAttributes.get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR))
      println(s"[server] ${call.getMethodDescriptor.getFullMethodName} from $remoteAddress headers=$headers")
      received.add(ReceivedCall(call.getMethodDescriptor.getFullMethodName, remoteAddress, headers))
      call.sendHeaders(new Metadata)
      // Asks for every client message up front, so onMessage fires for each one without further
      // flow-control requests.
      call.request(Int.MaxValue)
      new ServerCall.Listener[String] {
        override def onMessage(message: String): Unit = onRequest(call, message)
        override def onHalfClose(): Unit = onEnd(call)
      }
    }

  private def sayHello(call: ServerCall[String, String], name: String): Unit =
    if (name.isEmpty) {
      call.close(Status.INVALID_ARGUMENT.withDescription("name is empty"), new Metadata)
    } else {
      val answer: Runnable = () =>
        synchronized {
          call.sendMessage(s"Hello $name")
          call.close(Status.OK, new Metadata)
        }
      // For sleep:250 the reply comes about 250 ms later, from the single scheduler thread.
      if (name.startsWith("sleep:")) scheduler.schedule(answer, name.stripPrefix("sleep:").toLong, TimeUnit.MILLISECONDS)
      else answer.run()
    }

  private val collected = new java.util.concurrent.ConcurrentHashMap[ServerCall[String, String], List[String]]

  private val service = ServerServiceDefinition
    .builder("greeter.Greeter")
    .addMethod(Unary, handler(sayHello, _ => ()))
    .addMethod(
      ServerStream,
      handler(
        (call, text) => {
          // For one two three it sends three messages and then closes OK; a blank request only
          // closes OK.
          text.split("\\s+").filter(_.nonEmpty).foreach(call.sendMessage)
          call.close(Status.OK, new Metadata)
        },
        _ => ()
      )
    )
    .addMethod(
      ClientStream,
      handler(
        (call, text) => { collected.merge(call, List(text), (before, added) => before ::: added); () },
        call => {
          // Messages gather per call in arrival order; a half-close with no message answers an
          // empty string.
          call.sendMessage(Option(collected.remove(call)).getOrElse(Nil).mkString(" "))
          call.close(Status.OK, new Metadata)
        }
      )
    )
    .addMethod(BidiStream, handler((call, text) => call.sendMessage(text), call => call.close(Status.OK, new Metadata)))
    .build()

  private val server: Server = {
    // Port 0 lets the system pick a free port, which port reads back.
    val builder = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0)).addService(service)
    tls.foreach { case (certificate, key) => builder.sslContext(GrpcSslContexts.forServer(certificate, key).build()) }
    builder.build().start()
  }

  def port: Int = server.getPort

  /** The calls received so far, in arrival order. */
  def calls: List[ReceivedCall] = received.asScala.toList

  def shutdown(): Unit = {
    server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS)
    scheduler.shutdownNow()
    ()
  }
}
