/*
 * Holds the job's command-line settings as strings, all null by default except the partition count
 * of "480", and logs each setting that has a value.
 */
package passenger.behavior_poi.params

import log.SimpleLogger

case class POIParams(dataDate: String = null,
                     configFilePath: String = null,
                     sqlFileName: String = null,
                     savePartitionNum: String = "480",
                     outputHdfsBasePath: String = null
                    ) {
  def printParams(): Unit = {
    printP("dataDate", dataDate)
    printP("configFilePath", configFilePath)
    printP("sqlFileName", sqlFileName)
    printP("savePartitionNum", savePartitionNum)
    printP("outputHdfsBasePath", outputHdfsBasePath)
  }

  def printP(paramName: String, paramValue: String): Unit = {
    // Null, empty or whitespace-only values are skipped, so unset fields print nothing.
    if (paramValue != null && paramValue.trim.length > 0) {
      SimpleLogger.info("Input parameter:[" + paramName + "]:" + paramValue)
    }
  }
}
