/*
 * Date helpers on SimpleDateFormat: the absolute seconds between two timestamps, a yyyyMMdd day
 * shifted back n days, and re-patterning a date string; each call builds its own formatter.
 */
package datetime

import java.text.{ParseException, SimpleDateFormat}
import java.util.{Calendar, Date}

import log.SimpleLogger

object DateTimeTool {

  private val SIMPLE_DATE_FORMAT = "yyyyMMdd"

  private val SIMPLE_DATE_FORMAT_WITH_LINE = "yyyy-MM-dd"

  private val DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"

  /**
    * 计算两个日期之间的时间差秒数
    *
    * @param str1 date1 字符串
    * @param str2 date2 字符串
    * @return l l表示相差的秒数
    */
  def getDistanceTimes(str1: String, str2: String): Long = {
    // Stays -1 when either string fails to parse, so callers get -1 on error.
    var seconds: Int = -1
    try {
      val df: SimpleDateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT)
      val time1: Long = df.parse(str1).getTime
      val time2: Long = df.parse(str2).getTime
      var diff: Long = 0
      // Argument order does not matter; subtracting the smaller time keeps the gap non-negative.
      if (time1 < time2) {
        diff = time2 - time1
      }
      else {
        diff = time1 - time2
      }
      // Milliseconds truncate to whole seconds, so times 90.5 seconds apart give 90.
      seconds = (diff / 1000).toInt
    }
    catch {
      case e: Exception => {
        SimpleLogger.error(s"cal distance between times failed,time1:${str1} and time2:${str2}")
      }
    }
    return seconds
  }

  /**
    * 给定一个日期，获取这个日期前n天的日期
    */
  def getSpecifiedDayBefore(specifiedDay: String, n: Int): String = {
    val c: Calendar = Calendar.getInstance()
    // If parsing fails, the ParseException is logged and thrown to the caller.
    var date: Date = new Date()
    val sdf: SimpleDateFormat = new SimpleDateFormat(SIMPLE_DATE_FORMAT)
    try {
      date = sdf.parse(specifiedDay)
    } catch {
      case e: ParseException => {

        SimpleLogger.error(s"cal the day before the date ${specifiedDay} failed.")
        e.printStackTrace()
        throw e
      }
    }
    c.setTime(date)
    // Calendar carries across months and years, so the first of a month with n = 1 gives the
    // previous month's last day; a negative n moves forward.
    c.add(Calendar.DATE, -n)
    val dayBefore: String = sdf.format(c.getTime())
    return dayBefore
  }

  /**
    * 获取分区日期格式
    * @return newFormatDate
    */

  def getPartitionDate(date: String, oldFormat: String, newFormat: String): String = {
    // A ParseException here propagates to the caller, as in getSpecifiedDayBefore.
    val oldFormatDate = new SimpleDateFormat(oldFormat).parse(date)
    // Going through a Date means yyyyMMdd to yyyy-MM-dd keeps the digits and only adds dashes.
    val newFormatDate = new SimpleDateFormat(newFormat).format(oldFormatDate)
    newFormatDate
  }

}
