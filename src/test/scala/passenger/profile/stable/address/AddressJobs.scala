package passenger.profile.stable.address

import java.io.ByteArrayOutputStream

import org.apache.spark.{SparkConf, SparkContext}
import testutil.JobTest

import scala.io.Source

/** Shared by the address job tests: the sample tables (once a JVM), the jobs' options and a run of a main. */
object AddressJobs {

  val out = "target/test-out/address"

  lazy val tables: Unit = JobTest.hive("stubs/address.sql")

  def sql(name: String): String = Source.fromFile(s"sql/address/$name.sql", "UTF-8").mkString.trim

  /** All options of Util.parser: the sample SQL, "-" where the job reads nothing, then `given`. */
  def args(given: (String, String)*): Array[String] = {
    val sqls = List("gulfStreamOrderSql" -> "gulfstream_order", "taxiOrderSql" -> "taxi_order",
      "passengerActiveSql" -> "passenger_active", "prefeeShowSql" -> "prefee_show", "passengerInfo" -> "passenger_info",
      "passengerAddrFilledSql" -> "addr_filled", "coordinateDictionarySql" -> "coordinate_dictionary",
      "area_dictionary_sql" -> "area_dictionary").map { case (option, file) => option -> sql(file) }
    val unread = List("passengerAddrFilled", "passengerAddrFilledPast", "outPutDir", "passengerInfoSampleHome",
      "passengerInfoSampleCompany", "modelDir").map(_ -> "-")
    (sqls ++ unread).toMap.++(given).toArray.flatMap { case (option, value) => Array("--" + option, value) }
  }

  /** Runs a job's main on the sample tables, stops the SparkContext that it leaves open, returns what it printed. */
  def run(main: Array[String] => Unit, args: Array[String]): String = {
    tables
    val printed = new ByteArrayOutputStream()
    try Console.withOut(printed)(main(args))
    finally SparkContext.getOrCreate(new SparkConf().setAppName("stop")).stop()
    printed.toString("UTF-8")
  }
}
