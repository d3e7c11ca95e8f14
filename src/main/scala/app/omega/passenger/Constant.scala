package app.omega.passenger

object Constant {

  // hive 相关
  val HiveFieldDelimiterChar = "\t" // hive列分隔符
  val HiveCollectionDelimiterChar = "\u0004" // hive数组分隔符
  val HiveNullChar = "\\N" // hive空值存储符号
  val HiveOmegaAppInfoDelimiterChar = "\\n"

}
