package testutil

import java.io.File

import org.apache.spark.{SparkConf, SparkContext}

import scala.io.Source

/**
  * Shared by the job tests: sample tables through the stubs/hive stand-in, clean output folders and
  * the lines that a job wrote.
  */
object JobTest {

  /** Runs a HiveQL file of stubs/ against the test metastore. */
  def hive(sqlFile: String): Unit = stubs.HiveCli.main(Array("-f", sqlFile))

  /** Runs body with a new SparkContext named appName, and stops the context after it. */
  def withSparkContext[T](appName: String)(body: SparkContext => T): T = {
    val sc = new SparkContext(new SparkConf().setAppName(appName))
    try body(sc) finally sc.stop()
  }

  /** Deletes files or folders, so that a job can write them anew. */
  def clean(paths: String*): Unit = paths.foreach(path => delete(new File(path)))

  private def delete(file: File): Unit = {
    Option(file.listFiles).foreach(_.foreach(delete))
    file.delete()
  }

  /** The lines of all part files under dir, sorted. */
  def lines(dir: String): List[String] = {
    val parts = Option(new File(dir).listFiles).getOrElse(Array.empty[File]).filter(_.getName.startsWith("part-"))
    parts.toList.flatMap { part =>
      val source = Source.fromFile(part, "UTF-8")
      try source.getLines().toList finally source.close()
    }.sorted
  }
}
