/*
 * Holds the job's parameter object and Properties config, exposes both through getters, and logs
 * them between two star lines: parameters first, then each config key.
 */
package order.profile.tools

import java.util.Properties

import log.SimpleLogger
import order.profile.param.OrderProfileParam

/**
  * the context of order index
  */
class OrderContext(private val param: OrderProfileParam,
                   private val prop: Properties) {

  def getParams() = this.param

  def getProp() = this.prop

  def printParameters(): Unit = {
    SimpleLogger.info("****************************************")
    param.printParams()
    printProp()
    SimpleLogger.info("****************************************")
  }

  /**
   * propertyNames also yields keys from the Properties defaults table, so those are logged too.
   */
  private def printProp(): Unit = {
    val keys = prop.propertyNames()
    while (keys.hasMoreElements) {
      val k = keys.nextElement().toString
      SimpleLogger.info(s"Config parameter [$k]:${prop.getProperty(k)}")
    }
  }
}
