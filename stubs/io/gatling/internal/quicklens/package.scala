// Stand-in for the load-testing engine that hosts the plug-in: hands on to the quicklens library.
package io.gatling.internal

import scala.language.implicitConversions

package object quicklens {
  implicit def ModifyPimp[T](obj: T): com.softwaremill.quicklens.ModifyPimp[T] = com.softwaremill.quicklens.ModifyPimp(obj)
}
