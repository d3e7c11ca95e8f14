// Stand-in for the Hive command line (used by stubs/hive): `-f file.sql` and `-e "statements"` run
// HiveQL statements, separated by ';', in order against the local metastore of stubs/spark-submit,
// and print the rows of each query tab-separated, NULL for null.
package stubs

import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}

import scala.io.Source

object HiveCli {

  def main(args: Array[String]): Unit = {
    val scripts = args.grouped(2).map {
      case Array("-f", file) => Source.fromFile(file, "UTF-8").mkString
      case Array("-e", text) => text
      case other => throw new IllegalArgumentException("usage: hive (-f file.sql | -e \"statements\")... not " + other.mkString(" "))
    }.toList
    val sc = new SparkContext(new SparkConf().setAppName("hive"))
    try {
      val hiveContext = new HiveContext(sc)
      for (statement <- scripts.flatMap(statements)) {
        hiveContext.sql(statement).collect().foreach { row =>
          println(row.toSeq.map(v => if (v == null) "NULL" else v.toString).mkString("\t"))
        }
      }
    } finally sc.stop()
  }

  /** The statements of a script: split at each ';' outside quotes, '--' comment lines left out. */
  def statements(script: String): List[String] = {
    val text = script.split("\n").filterNot(_.trim.startsWith("--")).mkString("\n")
    val parts = scala.collection.mutable.ListBuffer[String]()
    val current = new StringBuilder
    var quote: Option[Char] = None
    var i = 0
    while (i < text.length) {
      val c = text(i)
      quote match {
        case Some(q) if c == '\\' && i + 1 < text.length => current.append(c).append(text(i + 1)); i += 1
        case Some(q) => if (c == q) quote = None; current.append(c)
        case None if c == ';' => parts += current.toString; current.clear()
        case None => if (c == '\'' || c == '"') quote = Some(c); current.append(c)
      }
      i += 1
    }
    parts += current.toString
    parts.map(_.trim).filter(_.nonEmpty).toList
  }
}
