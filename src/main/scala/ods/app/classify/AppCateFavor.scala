/*
 * Computes per-user app category preferences with Spark. Tab-separated category lines become
 * AppCate records, broadcast as a map keyed by app name, and a Hive query supplies (phone, app)
 * install pairs. Scores of known apps are summed per phone at level2 and at level3, each turned
 * into a comma-separated string, and the two are joined by phone into tab-separated output lines.
 */
package ods.app.classify

import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.Row
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}
import scopt.OptionParser

import scala.util.{Failure, Success, Try}

/**
  * 统计用户app偏好信息
  * 1、读取app分类数据，生成appName => （level1,level2,level3,score）信息
  * 2、读取用户app安装列表
  * 3、根据用户app安装列表，得到用户偏好
  */
object AppCateFavor{
  case class Params(
                   AppCateData:String = null,
                   UserAppData:String = null,
                   OutputData:String = null
                   )
  case class AppCate(
                    var appName:String,
                    var level1:String,
                    var level2:String,
                    var level3:String,
                    var score:Double
                    )
  /**
   * Field 0 is skipped and fields 1 to 5 give name, three levels and score; fewer than six fields
   * or a non-numeric score yields None, filtered out later.
   */
  def genCateInfo(line:String):Option[AppCate] = {
    Try {
      val parm = line.split("\t")
      AppCate(parm(1), parm(2), parm(3), parm(4), parm(5).toDouble)
    } match {
      case Success(s) => Some(s)
      case Failure(e) => None
    }
  }
  /**
   * Column 0 must parse as a Long phone number, otherwise the row yields None and is dropped.
   */
  def genAppInfo(line:Row):Option[(Long,String)] = {
    Try{
      val phone = line.getString(0).toLong
      val app = line.getString(1)
      (phone,app)
    }match {
      case Success(s) => Some(s)
      case Failure(e) => None
    }
  }

  def run(params:Params): Unit ={
    val conf = new SparkConf().setAppName("app favor")
    val sc = new SparkContext(conf)

    Logger.getRootLogger.setLevel(Level.WARN)

    //app 类别
    val appCate = sc.textFile(params.AppCateData)
      .map(genCateInfo)
      .filter(_.isDefined)
      .map(_.get)
      .cache()
    println("app  分类数据大小为",appCate.count())
    // The whole category table is collected on the driver; duplicate app names collapse to one
    // entry.
    val appMap = sc.broadcast(appCate.map(x =>(x.appName,x)).collectAsMap())
    println("app  广播变量大小为",appMap.value.size)
    //用户app安装列表
    val hiveContext = new HiveContext(sc)
    // UserAppData is executed as a SQL query, not read as a path.
    val userAppInfo = hiveContext.sql(params.UserAppData)
      .map(genAppInfo)
      .filter(_.isDefined)
      .map(_.get)
      .cache()
    println("user  app 数据大小为",userAppInfo.count())

    //统计用户偏好
    val userFavor =  userAppInfo.map{case(phone,app)=>
        var appInfo = appMap.value
        var flag = false
        var cate:AppCate = null
        if(appInfo.contains(app)) {
          flag = true
          cate = appInfo(app)
        }
        (flag,phone,cate)
      }.filter(_._1).map(x=>(x._2,x._3)).cache()
    // Phone 1 with game 0.5, game 0.3 and news 1.0 gives "game 0.8,news 1.0" in no fixed order;
    // substring drops the trailing comma.
    val level3Favor = userFavor.map(x =>((x._1,x._2.level3),x._2.score)).reduceByKey(_ + _)
      .map{case((phone,cate),score) =>(phone,cate,score)}.groupBy(_._1).map{x =>
      val phone = x._1
      var res = ""
      x._2.foreach(y=>res += (y._2 + " " + y._3 + ","))
      (phone,res.substring(0,res.length-1))
    }

    val level2Favor = userFavor.map(x =>((x._1,x._2.level2),x._2.score)).reduceByKey(_ + _)
      .map{case((phone,cate),score) =>(phone,cate,score)}.groupBy(_._1).map{x =>
      val phone = x._1
      var res = ""
      x._2.foreach(y=>res += (y._2 + " " + y._3 + ","))
      (phone,res.substring(0,res.length-1))
    }
    // Both sides come from userFavor, so every phone appears on both sides of this join.
    val res = level2Favor.join(level3Favor).map(x=>s"${x._1}\t${x._2._1}\t${x._2._2}").cache()
    println("总共分析出app用户数目为",res.count())

    res.saveAsTextFile(params.OutputData)
  }

  def main(args:Array[String]): Unit ={
    val defaultParams = Params()
    val parser = new OptionParser[Params]("app favor"){
      head("app-user favor")
      opt[String]("AppCateData")
        .required()
        .text("input feature of App feature")
        .action((x,c)=> c.copy(AppCateData = x))
      opt[String]("UserAppData")
        .required()
        .text("input feature of User App info")
        .action((x,c)=>c.copy(UserAppData = x))
      opt[String]("OutputData")
        .required()
        .text("output of user favor")
        .action((x,c)=>c.copy(OutputData = x))
    }
    // A missing required option makes parse return None, and the process exits with status 1.
    parser.parse(args,defaultParams).map{
      params => run(params)
    }.getOrElse{
      sys.exit(1)
    }
  }
}
