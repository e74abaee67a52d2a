// Stand-in for the load-testing engine that hosts the plug-in: socket channels for gRPC (NIO only).
package io.gatling.netty.util

import io.netty.channel.ChannelFactory
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel

object Transports {
  def newSocketChannelFactory(useNativeTransport: Boolean, useIoUring: Boolean): ChannelFactory[SocketChannel] =
    () => new NioSocketChannel
}
