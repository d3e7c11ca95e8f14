/*
 * Spark job that reads a history and a new tab-separated coordinate file, keeps one record per
 * coordinate in each, and writes the new coordinates that are absent from the history. Options are
 * parsed into Params, then run builds the context, computes the key difference and stops the
 * context.
 */
package lbs.geodecoder.script

import org.apache.log4j.{Level, Logger}
import org.apache.spark.{SparkContext, SparkConf}
import passenger.profile.stable.industry.Common

object CoordMerge extends Common {
  case class Params(
    historyCoordPath: String = null,
    newCoordPath: String = null,
    outputCoordPath: String = null
  )

  def run(params: Params): Unit = {
    Logger.getRootLogger.setLevel(Level.WARN)
    val conf = new SparkConf().setAppName(s"merge coordination")
    val sc = new SparkContext(conf)

    // Each history line needs a second tab-separated field, or parts(1) throws; groupByKey plus
    // head keeps one info per coordinate.
    val historyCoord = sc.textFile(params.historyCoordPath)
      .map{line =>
        val parts = line.split("\t")
        val coord = parts(0)
        val info = parts(1)
        (coord, info)
      }.groupByKey().map {case (coord, infos) => (coord, infos.head)}
    val newCoord = sc.textFile(params.newCoordPath)
      .map{line =>
        val parts = line.split("\t")
        val newCoord = parts(0)
        // A line with no count gets 10000, so "abc" becomes ("abc", 10000) while "abc\t7" becomes
        // ("abc", 7).
        var cnt = 10000
        if (parts.size > 1) {
          cnt = parts(1).toInt
        }
        ((newCoord), cnt)
      }.groupByKey().map {case (coord, infos) => (coord, infos.head)}

    // keep only the new coordinates that are not already in the history
    newCoord.subtractByKey(historyCoord).map {case (coord, info) =>
      // Only the coordinate and its count from the new file are written; history info never
      // reaches the output.
      coord + "\t" + info
    }.saveAsTextFile(params.outputCoordPath)
    
    sc.stop()
  }

  def main(args: Array[String]) {
    val defaultParams = Params()
    val parser = new scopt.OptionParser[Params]("coord merge") {
      head("coord merge")
      opt[String]("history_coord_path")
        .required()
        .text(s"history_coord_path required")
        .action{(x, c) => c.copy(historyCoordPath = x)}
      opt[String]("new_coord_path")
          .required()
          .text(s"new_coord_path required")
          .action{(x, c) => c.copy(newCoordPath = x)}
      opt[String]("output_coord_path")
          .required()
          .text(s"output_coord_path required")
          .action{(x, c) => c.copy(outputCoordPath = x)}
    }
    // Missing required options make parse return None, which exits with status 1.
    parser.parse(args, defaultParams).map { params =>
      run(params)
    }.getOrElse {
      sys.exit(1)
    }
  }
}
