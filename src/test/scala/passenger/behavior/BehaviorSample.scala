package passenger.behavior

import org.apache.spark.SparkContext
import testutil.JobTest

/** Shared by the behaviour tests: the sample tables, loaded once a JVM, and readable output lines. */
object BehaviorSample {

  lazy val tables: Unit = JobTest.hive("stubs/behavior.sql")

  /** A line with its Hive map separators shown as = and ;. */
  def readable(line: String): String = line.replace('\u0003', '=').replace('\u0004', ';')

  /** n Hive nulls. */
  def nulls(n: Int): Seq[String] = Seq.fill(n)("\\N")

  /** Runs a main that leaves its SparkContext running, and stops that context. */
  def run(main: => Unit): Unit = try main finally SparkContext.getOrCreate().stop()
}
