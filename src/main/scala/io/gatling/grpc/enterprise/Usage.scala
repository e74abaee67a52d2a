/*
 * Caps trial usage: a shared atomic counter exits the JVM with status 1 when a sixth user starts,
 * and the first user arms a five-minute exit.
 */
package io.gatling.grpc.enterprise

import java.util.{ Timer, TimerTask }
import java.util.concurrent.atomic.AtomicInteger

import com.typesafe.scalalogging.Logger

object Usage {

  private val users = new AtomicInteger(0)
  private val timer = new Timer(true)

  def onInit(logger: Logger): Unit = {
    logger.warn(
      "GATLING GRPC TRIAL VERSION: gRPC protocol usage is limited, test will shut down when exceeding 5 virtual users or 5 minutes duration. Unlimited usage available on Gatling Enterprise: https://vendor.example/platform."
    )
  }

  def onNewUser(): Unit = {
    val count = users.incrementAndGet()
    if (count > 5) {
      System.exit(1)
    }
    if (count == 1) {
      // Only a count of 1 schedules, so there is one daemon timer per JVM, and it won't keep the
      // process alive.
      timer.schedule(
        new TimerTask {
          def run(): Unit = {
            System.exit(1)
          }
        },
        5 * 60 * 1000 // 5 minutes
      )
    }
  }
}
