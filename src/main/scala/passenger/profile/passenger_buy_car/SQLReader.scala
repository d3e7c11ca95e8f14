/*
 * Loads a SQL file and fills its format placeholders with run dates.
 */
package passenger.profile.passenger_buy_car

import passenger.behavior.interfaces.JobWithFunctions

class SQLReader {

  def readSQL(fname:String,vdate:String,two_days_ago_date:String,predate:String,six_month_ago_date:String):String={

    // Dates fill placeholders by position, and vdate repeats, so this order must match the file.
    this.readFile(fname).format(vdate, vdate, vdate, six_month_ago_date,
      vdate, vdate, two_days_ago_date, predate, vdate, predate, vdate)
  }


  def readFile(fileName:String):String={

    JobWithFunctions.readSQLContent(fileName) //读取SQL文件内容
  }

}
