/*
 * Builds a scopt parser that fills an immutable PidTruPurposeParams, copying in one field per
 * command-line option.
 */
package passenger.profile.stable.passenger_resident_city.params

/**
  * Command line parser for PidTruPurposeParams
  */
class ParsePidTruPurposeParams {

  def parseParams():scopt.OptionParser[PidTruPurposeParams] = {
    new scopt.OptionParser[PidTruPurposeParams]("PassengerPOI") {
      head("Passenger basic behavior Info")

      // Each action returns a copy with one field set; when a required option is missing, scopt's
      // parse yields None rather than a config.
      opt[String]("data_date") required() action { (x, c) =>
        c.copy(dataDate = x)
      } text "input data_date of work "

      opt[String]("config_file_path") required() action { (x, c) =>
        c.copy(configFilePath = x)
      } text "input config file of work"

      opt[String]("output_hdfs_path") required() action { (x, c) =>
        c.copy(outputHdfsBasePath = x)
      } text "input output hdfs path of work "
    }
  }

}
