/*
 * Builds a scopt parser named PassengerPOI whose five options each set one POIParams field; every
 * action returns a copy with that field replaced, so parsing folds the arguments into an immutable
 * POIParams.
 */
package passenger.behavior_poi.params

class ParsePOIParams {

  def parseParams(): scopt.OptionParser[POIParams] = {
    val parser = new scopt.OptionParser[POIParams]("PassengerPOI") {
      head("Passenger basic behavior Info")
      opt[String]("data_date") required() text "input data_date of work " action {
        (x, c) => c.copy(dataDate = x)
      }
      opt[String]("sql_file_name") required() text "input sql_file_name of work " action {
        (x, c) => c.copy(sqlFileName = x)
      }
      opt[String]("config_file_path") required() text "input config file of work" action {
        (x, c) => c.copy(configFilePath = x)
      }
      // Because this option is required, a successful parse always replaces the "480" default,
      // which then applies only to POIParams built directly.
      opt[String]("save_partition_num") required() text "input partion num" action {
        (x, c) => c.copy(savePartitionNum = x)
      }
      opt[String]("output_hdfs_path") required() text "input output hdfs path of work " action {
        (x, c) => c.copy(outputHdfsBasePath = x)
      }
    }
    parser
  }
}
