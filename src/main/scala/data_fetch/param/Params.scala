/*
 * Holds the fetch job's date, SQL file name and output path, and logs them through reflection.
 */
package data_fetch.param

import log.SimpleLogger

/** *
  * 数据获取参数类
  */
case class Params(dataDate: String = null
                  , sqlFileName: String = null
                  , outPutPath: String = null
                 ) {
  def printParams() = {
    val fields = this.getClass.getDeclaredFields
    fields.foreach { f =>
      // Case class fields are private, so access must be opened before get can read them.
      f.setAccessible(true)
      SimpleLogger.info(f.getName + ":" + f.get(this))
    }
  }
}
