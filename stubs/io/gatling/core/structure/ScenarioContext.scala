// Stand-in for the load-testing engine that hosts the plug-in: what an action builder is built against.
package io.gatling.core.structure

import io.gatling.core.CoreComponents
import io.gatling.core.protocol.ProtocolComponentsRegistry

final class ScenarioContext(val coreComponents: CoreComponents, val protocolComponentsRegistry: ProtocolComponentsRegistry)
