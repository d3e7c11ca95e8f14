package file

import java.util

import scala.io.Source

/**
  * Reads local UTF-8 text files line by line.
  */
class FileTool extends Serializable {

  /** The file's lines in order, blank lines left out. */
  def readFileByLine(path: String): util.ArrayList[String] = readFileByLineIgnoreDesc(path, null)

  /** As readFileByLine, also leaving out the lines that start with descPrefix. */
  def readFileByLineIgnoreDesc(path: String, descPrefix: String): util.ArrayList[String] = {
    val lines = new util.ArrayList[String]()
    val source = Source.fromFile(path, "UTF-8")
    try {
      source.getLines()
        .filter(line => line.trim.nonEmpty && (descPrefix == null || !line.startsWith(descPrefix)))
        .foreach(lines.add)
    } finally source.close()
    lines
  }
}
