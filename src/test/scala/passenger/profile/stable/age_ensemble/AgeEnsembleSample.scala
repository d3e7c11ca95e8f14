package passenger.profile.stable.age_ensemble

import java.io.StringWriter

import org.apache.log4j.{Logger, PatternLayout, WriterAppender}
import org.apache.spark.SparkContext
import testutil.JobTest

import scala.io.Source
import scala.util.Try

/**
  * Shared by the age_ensemble and rmLR tests: the sample tables of stubs/age_ensemble.sql (made once
  * a JVM), the SQL of sql/age_ensemble, the options of the label propagation jobs, the SimpleLogger
  * lines of a run and the end of the SparkContext that a job leaves open.
  */
object AgeEnsembleSample {

  lazy val tables: Unit = JobTest.hive("stubs/age_ensemble.sql")

  def sql(name: String): String = {
    val source = Source.fromFile(s"sql/age_ensemble/$name.sql", "UTF-8")
    try source.mkString.trim finally source.close()
  }

  /** Passenger i of the sample has pid 13912000 + i and age level i % 5 + 1. */
  def level(pid: Long): Int = ((pid - 13912000L) % 5 + 1).toInt

  def lpArgs(out: String): Array[String] = Array("--minThreshold", "0.01", "--maxIterations", "10",
    "--input", sql("friendship"), "--inputAge", sql("age_level"), "--inputDrIdNo", sql("driver_idno"),
    "--inputApps", sql("apps"), "--passengerInfo", sql("passenger"), "--userInfo", sql("user_info"),
    "--affinityNetwork", s"$out/affinity", "--phone2pidMap", s"$out/phone2pid", "--output", s"$out/labels",
    "--outputSource", s"$out/source", "--outputTest", s"$out/test", "--outputObj", s"$out/labels_obj",
    "--filterFriendNumber", "2000", "--takeNum", "80", "--nPartitions", "2")

  /** The messages that SimpleLogger logs while body runs. */
  def logged(body: => Unit): List[String] = {
    val writer = new StringWriter
    val appender = new WriterAppender(new PatternLayout("%m%n"), writer)
    val logger = Logger.getLogger("SimpleLogger")
    logger.addAppender(appender)
    try body finally logger.removeAppender(appender)
    writer.toString.split("\n").toList
  }

  /** Stops the SparkContext that a job's main leaves running, if any. */
  def stopSpark(): Unit = Try(SparkContext.getOrCreate()).foreach(_.stop())
}
