// Stand-in for the load-testing engine that hosts the plug-in: what turns a DSL element into an action.
package io.gatling.core.action.builder

import io.gatling.core.action.Action
import io.gatling.core.structure.ScenarioContext

trait ActionBuilder {
  def build(ctx: ScenarioContext, next: Action): Action
}
