/*
 * Holds the three values filled in by the command-line parser. printParams logs only those that
 * are set.
 */
package passenger.behavior.params

import log.SimpleLogger

/**
 * 脚本参数集
 *
 */
case class BehaviorParams(
                        dataDate: String = null,
                        configFilePath: String = null,
                        outputHdfsPath: String = null
                       ) {
  // 打印所有参数
  def printParams() = {
    // The date is logged under the label "startDate".
    printP("startDate", dataDate)
    printP("configFilePath", configFilePath)
    printP("outputHdfsPath", outputHdfsPath)
  }

  // 打印单个参数
  def printP(paramName: String, paramValue: String) = {
    // Null or blank values are skipped, so unset defaults stay silent.
    if (paramValue != null && paramValue.trim.length > 0) {
      SimpleLogger.info("Input parameter:[" + paramName + "]:" + paramValue)
    }
  }
}
