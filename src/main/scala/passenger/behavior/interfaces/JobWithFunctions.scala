/*
 * Offers stateless string helpers for the behavior jobs. They reformat a compact date, read a SQL
 * file into one string, replace blank values with the Hive null string, build key-value entries,
 * and turn a delimited tag list into counted tags. No helper calls another, and no state is shared
 * between them.
 */
package passenger.behavior.interfaces

import global_constants.GlobalConstants
import passenger.behavior.constant.PassengerBehaviorConstants

import scala.collection.mutable.HashMap
import scala.io.Source

/**
 * Job通用的工具函数
 */
object JobWithFunctions {

  /**
   * YYYYMMDD to YYYY-MM-DD
   *
   * @param date 日期
   * @return
   */
  def toDateWithLine(date: String): String = {
    // Needs at least six characters or substring throws; for example "20190315" gives "2019", "03"
    // and "15", joined as "2019-03-15".
    val year = date.substring(0, 4)
    val month = date.substring(4, 6)
    val day = date.substring(6)
    List(year, month, day).mkString("-")
  }

  /**
   * 读取HiveSQL文件
   *
   * @param fileName SQL文件路径加文件名
   * @return String hiveSQL raw string
   */
  def readSQLContent(fileName: String): String = {
    // use the object 'Source' read a file return a string
    val source = Source.fromFile(fileName, "utf-8")
    // Lines are joined with " \n", and the file is closed even if reading fails.
    try source.getLines.mkString(" \n") finally source.close()
  }

  /**
   * str:要判断的类型,不论是什么类型统一按String判断
   * 如果不为null且不是空串则返回str的字符串,否则返回value
   */
  def setValue(str:Any, value : String = GlobalConstants.HIVE_NULL_STRING): String = {
    // Whitespace-only input counts as empty, but a non-blank value is returned untrimmed.
    if(str != null && str.toString.trim.length != 0) str.toString else value
  }

  /**
   * 构建字符串,如果value为空则返回空串,如果有值则返回key+value键值对
   */
  def buildKeyValueStr(key:String, value:Any): String ={
    var str:String = ""
    // Null, blank or Hive-null values yield an empty string, so callers can tell that there is
    // nothing to add.
    if(value != null && value.toString.trim != GlobalConstants.HIVE_NULL_STRING && value.toString.trim.length > 0){
      str = key + PassengerBehaviorConstants.HIVE_MAP_K_V_SPLIT_CHAR + value
    }
    str
  }

  /**
   * 按splitStr拆分标签并统计每个标签的出现次数,
   * 转换为"标签:次数"的结构,按出现次数倒序排,用集合分隔符连接
   *
   * @return
   */
  def transferTagToHDFSStr(commentTagStr: String, splitStr: String): String = {
    var returnString: String = ""
    if (!commentTagStr.equals(GlobalConstants.HIVE_NULL_STRING)) {
      var hashTagNum = new HashMap[String, Int]
      // split treats splitStr as a regex, and trailing empty pieces are dropped.
      var tags = commentTagStr.split(splitStr)
      for (tag <- tags) {
        if (hashTagNum.contains(tag)) {
          var num = hashTagNum(tag)
          hashTagNum.put(tag, num + 1)
        } else {
          hashTagNum.put(tag, 1)
        }
      }
      var tagArray = new Array[(String, Int)](hashTagNum.keySet.size)
      var idx = 0
      hashTagNum.keySet.foreach(
        k => {
          tagArray(idx) = (k, hashTagNum(k))
          idx += 1
        }
      )
      // Sorting ascending and then reversing gives counts in descending order, while ties keep
      // hash-map order; for example "a,b,a" split on "," becomes a:2 then b:1.
      var sortTagArray = tagArray.sortBy(_._2).reverse
      returnString = sortTagArray.map { case (tag, nums) => tag + PassengerBehaviorConstants.HIVE_MAP_K_V_SPLIT_CHAR + nums
      }.toList.mkString(PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR)
    } else {
      // The Hive null string is passed through unchanged instead of being counted as a tag.
      returnString = commentTagStr
    }
    returnString
  }
}
