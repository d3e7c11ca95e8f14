package log

import org.apache.log4j.Logger

/**
  * Logs one line through log4j; an object, so closures on the executors can use it too.
  */
object SimpleLogger extends Serializable {

  @transient private lazy val logger = Logger.getLogger("SimpleLogger")

  def info(msg: String): Unit = logger.info(msg)

  def warn(msg: String): Unit = logger.warn(msg)

  def error(msg: String): Unit = logger.error(msg)

  def debug(msg: String): Unit = logger.debug(msg)
}
