/*
 * Keeps the job's parameter object and configuration properties together and logs them both.
 * printParameters writes a separator line, then the parameters, then every property, then a
 * closing separator.
 */
package passenger.behavior.tools

import java.util.Properties

import log.SimpleLogger
import passenger.behavior.params.BehaviorParams

/**
  * 公有变量工具类
  *
  */
class BehaviorContext(private val param:BehaviorParams, private val prop: Properties) {

  def getParams(): BehaviorParams = param
  def getProp(): Properties = prop

  def printParameters(): Unit = {
    SimpleLogger.info("****************************************")

    //打印参数
    param.printParams()
    printProp()

    SimpleLogger.info("****************************************")
  }

  /**
   * Uses propertyNames, so keys that come only from the Properties' defaults are logged too.
   */
  private def printProp() = {
    val keys = prop.propertyNames()
    while(keys.hasMoreElements){
      val k = keys.nextElement().toString
      SimpleLogger.info(s"Config parameter:[${k}]:${prop.getProperty(k)}")
    }
  }
}
