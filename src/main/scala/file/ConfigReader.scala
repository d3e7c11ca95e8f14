package file

import java.io.{FileInputStream, InputStreamReader}
import java.util.Properties

/**
  * Reads the settings of a job from a local properties file.
  */
class ConfigReader {

  def readProperties(path: String): Properties = {
    val props = new Properties()
    val reader = new InputStreamReader(new FileInputStream(path), "UTF-8")
    try props.load(reader) finally reader.close()
    props
  }
}

object ConfigReader {

  private lazy val instance = new ConfigReader

  def getInstance(): ConfigReader = instance
}
