// Stand-in for the load-testing engine that hosts the plug-in: the preparer type of checks.
package io.gatling.core

import io.gatling.commons.validation.Validation

package object check {
  type Preparer[R, P] = R => Validation[P]
}
