/*
 * Checks whether a dotted four-part IPv4 address falls in any of a list of ranges, and classifies
 * connection times given as epoch milliseconds. matchIpInEduNetList returns true at the first
 * range that matchIpInEduNet accepts. The time helpers read hour and weekday in the JVM's default
 * time zone.
 */
package passenger.behavior.tools

import java.text.SimpleDateFormat
import java.util.{ArrayList, Calendar}

/**
  * 乘客归属IP操作类
  *
  */
object PassengerIPSegment {

  /**
   * An empty list gives false.
   */
  def matchIpInEduNetList(ip:String, ipRangesList:ArrayList[String]): Boolean = {
    var ipRanges = ipRangesList.toArray()

    var result = ipRanges.find(eduNet => {
                                          PassengerIPSegment.matchIpInEduNet(ip, eduNet.toString())
                                        }) match {
                                                    case Some(eduNetStr) => true
                                                    case None => false
                                                }

    result
  }

  def matchIpInEduNet(ip:String, ipRangeStr:String): Boolean ={
    var bResult = true

    val ipSectionList = ip.split('.')
    if (ipSectionList.length == 4)
    {
      //点分四段IP地址格式
      val idxOfSpace:Int = ipRangeStr.indexOf(9, 0)
      // A separator at index 0 or no separator at all means no lower bound, so the result is
      // false.
      if (idxOfSpace > 0) {
        //split net segment
        val ipRangeSectionList = ipRangeStr.toString().substring(0, idxOfSpace).split('.')
        val idxOfSecSpc = ipRangeStr.toString().indexOf(9, idxOfSpace+1)
        val ipRightRangeSectionList = ipRangeStr.toString().substring(idxOfSpace+1, idxOfSecSpc).split('.')
        var i = 0
        while (bResult && i < ipSectionList.length) {
          try {
               bResult = bResult && (ipSectionList(i).toInt >= ipRangeSectionList(i).toInt && ipSectionList(i).toInt <= ipRightRangeSectionList(i).toInt)
               i += 1
              }
          catch {
                    case ex: Exception => {
                                            ex.printStackTrace()
                                            // A part or bound that is no number does not match.
                                            bResult = false
                                            i += 1
                                          }
                 }
        }

        // A true result needs all four parts checked.
        bResult = bResult && i == 4
      }
      else {
        bResult = false
      }
    }
    else
      {
        bResult = false
      }

    bResult
  }

  // 19点至次日6点前视为夜间
  def isConnectedInNight(data: String):Boolean={
    // The value is a millisecond timestamp. Formatting and parsing again drops the milliseconds
    // before the hour is read.
    val format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val time = data.toLong
    val d = format.format(time)

    val date = format.parse(d)
    val cal = Calendar.getInstance()
    cal.setTime(date)

    // Hours 19 to 23 and 0 to 5 count as night, so 18:59 is day and 19:00 is night.
    cal.get(Calendar.HOUR_OF_DAY) > 18 || cal.get(Calendar.HOUR_OF_DAY) < 6
  }

  def isConnectedInWeekend(data: String):Boolean={
    val format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val time = data.toLong
    val d = format.format(time)

    val date = format.parse(d)
    val cal = Calendar.getInstance()
    cal.setTime(date)

    // Calendar numbers Sunday as 1 and Saturday as 7.
    cal.get(Calendar.DAY_OF_WEEK) == 7 || cal.get(Calendar.DAY_OF_WEEK) == 1
  }

  def getConnectedDay(data: String):Int = {
    val format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val time = data.toLong
    val d = format.format(time)

    val date = format.parse(d)
    val cal = Calendar.getInstance()
    cal.setTime(date)

    // The result runs from Sunday as 0 to Saturday as 6.
    cal.get(Calendar.DAY_OF_WEEK)-1
  }
}
