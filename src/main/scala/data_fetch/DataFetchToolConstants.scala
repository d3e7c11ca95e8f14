package data_fetch

/**
  * fetch data from hive by sql and save data to file
  */
trait DataFetchToolConstants {

  val APP_NAME = "Data fetch tool"

  val HIVE_NULL_STRING = "\\N"      // null in hive is saved as '\N', which is a 2 characters string
  /**
   * Separator between the columns of each exported row.
   */
  val HIVE_COL_SPLIT_CHAR = "\t"


}
