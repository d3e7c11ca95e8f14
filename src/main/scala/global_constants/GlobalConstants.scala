package global_constants

/**
  * 公用常量
  */
object GlobalConstants {

  /**
    * hive null 值
    */
  val HIVE_NULL_STRING = "\\N"

  /**
    * hive 列分隔符
    */
  val HIVE_COL_SPLIT_CHAR = "\t"

}
