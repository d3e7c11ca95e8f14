/*
 * Bundles parsed job parameters with a Properties object and logs both between two star banner
 * lines; the getters return the same instances the context was built with.
 */
package passenger.behavior_poi.params

import java.util.Properties
import log.SimpleLogger

class POIContext(private val param: POIParams, private val prop: Properties) {

  def getParams() = param

  def getProp() = prop

  def printParameters(): Unit = {
    SimpleLogger.info("****************************************")
    param.printParams()
    printProp()
    SimpleLogger.info("****************************************")
  }

  /** Print properties config parameters.
   */
  private def printProp(): Unit = {
    // propertyNames also yields keys from the Properties defaults, in no fixed order.
    val keys = prop.propertyNames()
    while (keys.hasMoreElements) {
      val k = keys.nextElement().toString
      SimpleLogger.info("Config parameter [" + k + "]:" + prop.getProperty(k))
    }
  }
}
