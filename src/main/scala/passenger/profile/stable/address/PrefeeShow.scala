/*
 * Parses command-line parameters and runs a Hive query. It keeps rows whose param map has a usable
 * phone and trip coordinates, and writes those five fields as tab-separated text. Control runs
 * main, then run, which builds the SparkContext that analysisPreefeeShow uses for its HiveContext.
 */
package passenger.profile.stable.address

import org.apache.log4j.Level
import org.apache.log4j.Logger
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.SparkConf
import org.apache.spark.SparkContext

object PrefeeShow {
  def main(args: Array[String]) {
    val parser = Util.getOptPaser()
    // A parse failure yields None, which only prints a message, so no Spark context is created.
    parser.parse(args, Util.defaultParams) match {
      case Some(param) => run(param)
      case None => println("error")
    }
  }
  def run(param: Config) {
    val conf = new SparkConf().setAppName(s"analysis ods.passenger_acctive")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.ERROR)
    // Each Row becomes one line with its values joined by tabs, in select order: phone, flng,
    // flat, tlng, tlat.
    analysisPreefeeShow(sc, param.prefeeShowSql, param.passengerInfo).map(_.mkString("\t")).saveAsTextFile(param.outPutDir)
  }
  def analysisPreefeeShow(sc: SparkContext, querySql: String, passengerInfoSql : String): DataFrame = {
    
    // The query must return a map column named param, and getItem reads its keys by name.
    val hiveContext = new HiveContext(sc)
    import hiveContext.implicits._
    
    
     // Keeps rows only when phone and all four coordinates are neither "0" nor "". A missing key
     // makes the comparison null, so filter drops that row too.
     hiveContext.sql(querySql).filter(($"param".getItem("phone") !== "0") &&
                ($"param".getItem("phone") !== "") && 
                ($"param".getItem("flng") !== "0") && 
                ($"param".getItem("flat") !== "0") &&
                ($"param".getItem("tlng") !== "0") &&
                ($"param".getItem("tlat") !== "0")  &&
                ($"param".getItem("flng") !== "") && 
                ($"param".getItem("flat") !== "") &&
                ($"param".getItem("tlng") !== "")&&
                ($"param".getItem("tlat") !== "")).select(
                $"param".getItem("phone").alias("phone"), 
                $"param".getItem("flng").alias("flng"),
                $"param".getItem("flat"),
                $"param".getItem("tlng"),
                $"param".getItem("tlat"))
  }
 

}
