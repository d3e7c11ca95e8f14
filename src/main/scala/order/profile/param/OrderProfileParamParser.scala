/*
 * Builds a scopt parser that turns five required command-line options into an OrderProfileParam.
 */
package order.profile.param

import scopt.OptionParser

class OrderProfileParamParser {

  def parseParams(): OptionParser[OrderProfileParam] = {
    new OptionParser[OrderProfileParam]("OrderProfileParam") {

      head("Order Profile parameter")

      // Each action returns a copy of the config with one field replaced, and scopt passes that
      // copy to the next option.
      opt[String]("data_date")
        .required()
        .text("")
        .action((x, c) => c.copy(dataDate = x))

      opt[String]("product")
        .required()
        .text("")
        .required()
        .action((x, c) => c.copy(product = x))

      // A missing required option makes parsing fail instead of leaving that field null.
      opt[String]("config_file_path")
        .required()
        .text("")
        .action((x, c) => c.copy(configFilePath = x))

      opt[String]("scene_hdfs_path")
        .required()
        .text("")
        .action((x, c) => c.copy(sceneHdfsPath = x))

      opt[String]("output_hdfs_path")
        .required()
        .text("")
        .action((x, c) => c.copy(outputHdfsPath = x))
    }
  }
}
