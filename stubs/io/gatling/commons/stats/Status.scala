// Stand-in for the load-testing engine that hosts the plug-in: the OK/KO status of a recorded call.
package io.gatling.commons.stats

sealed abstract class Status(val name: String) extends Product with Serializable

case object OK extends Status("OK")
case object KO extends Status("KO")
