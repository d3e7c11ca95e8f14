/*
 * Builds a scopt parser whose three string options each copy one field into a new immutable
 * Params.
 */
package data_fetch.param

/** *
  * 数据获取参数Parser类
  */
class ParamParser {

  /**
   * Every option is optional, so any field not given on the command line stays null from the
   * Params defaults.
   */
  def parseParams() = {
    new scopt.OptionParser[Params]("OrderSceneParamer") {
      head("Order Scene parameter")

      opt[String]("data_date") text ("") action { (x, c) =>
        c.copy(dataDate = x)
      }
      opt[String]("sql_file_name") text ("") action { (x, c) =>
        c.copy(sqlFileName = x)
      }
      opt[String]("output_path") text ("") action { (x, c) =>
        c.copy(outPutPath = x)
      }
    }
  }

}
