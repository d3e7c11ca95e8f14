/*
 * Builds a scopt parser for three required options, each copied into BehaviorParams. The parser is
 * returned without running; parsing happens when parse is given the arguments and an initial
 * BehaviorParams.
 */
package passenger.behavior.params

/**
 * 解析脚本输入参数
 *
 */
class ParseBehaviorParams {

  /**
   * 参数解析介绍:
   * data_date        : 数据日期
   * config_file_path : 需要的任务参数配置文件
   * output_hdfs_path : 输出的HDFS路径
   */
  def parseParams() = {
    val parser = new scopt.OptionParser[BehaviorParams]("Passenger") {
      head("Passenger basic behavior Info")
      // Each action returns a modified copy of the case class, so values add up option by option,
      // and a missing required option makes parsing fail.
      opt[String]("data_date")
        .required()
        .text("input data_date of work ")
        .action((x, c) => c.copy(dataDate = x))
      opt[String]("config_file_path")
        .required()
        .text("input config file of work")
        .action((x, c) => c.copy(configFilePath = x))
      opt[String]("output_hdfs_path")
        .required()
        .text("input output hdfs path of work ")
        .action((x, c) => c.copy(outputHdfsPath = x))
    }
    parser
  }

}
