/*
 * Holds the job's five string inputs, each null unless set, and logs those that carry a value.
 */
package order.profile.param

import _root_.log.SimpleLogger

case class OrderProfileParam(dataDate: String = null
                             , product: String = null
                             , configFilePath: String = null
                             , sceneHdfsPath: String = null
                             , outputHdfsPath: String = null
                            ) {
  /**
    * 打印输入参数
    */
  def printParams()={
    // Logs in this fixed order; the first argument is only the label shown in the log line.
    printP("dataDate", dataDate)
    printP("product", product)
    printP("configFilePath", configFilePath)
    printP("sceneHdfsPath", sceneHdfsPath)
    printP("outputHdfsPaht", outputHdfsPath)
  }

  def printP(paramName: String, paramValue: String): Unit = {
    // Null or whitespace-only values are skipped, so an unset field writes nothing.
    if (paramValue != null && paramValue.trim.length > 0) {
      SimpleLogger.info(s"Input parameter:[$paramName]:$paramValue")
    }
  }
}
