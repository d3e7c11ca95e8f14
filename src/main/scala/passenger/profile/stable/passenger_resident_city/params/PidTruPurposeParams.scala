/*
 * Immutable run settings whose three values default to null until the parser fills them.
 */
package passenger.profile.stable.passenger_resident_city.params

import log.SimpleLogger
/**
  * 〈解析动态传参〉
  */
case class PidTruPurposeParams(dataDate: String = null,
                               configFilePath: String = null,
                               outputHdfsBasePath: String = null) {
  def printParams(): Unit = {
    printP("dataDate", dataDate)
    printP("configFilePath", configFilePath)
    printP("outputHdfsBasePath", outputHdfsBasePath)
  }

  /**
   * Null, empty and whitespace-only values are skipped, so unset defaults log nothing; other
   * values are logged untrimmed.
   */
  def printP(paramName: String, paramValue: String): Unit = {
    if (paramValue != null && paramValue.trim.length > 0) {
      SimpleLogger.info(s"Input parameter:[${paramName}]:${paramValue}")
    }
  }

}
