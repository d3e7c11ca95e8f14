package data_fetch

import data_fetch.param.{ParamParser, Params}
import log.SimpleLogger
import org.apache.log4j.{Level, Logger}
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.Row
import passenger.behavior.interfaces.JobWithFunctions

import scala.collection.mutable.ArrayBuffer

object DataFetchTool extends DataFetchToolConstants {

  def main(args: Array[String]) {
    val parse = new ParamParser
    val defaultParams = new Params()
    val parser = parse.parseParams()
    parser.parse(args, defaultParams).map { params =>
      params.printParams()
      run(params)
    }.getOrElse {
      // Invalid arguments end the job with exit status 1.
      sys.exit(1)
    }
  }

  def run(params: Params): Unit = {
    val conf = new SparkConf().setAppName(APP_NAME)
    val sc = new SparkContext(conf)
    val hiveContext = new HiveContext(sc)
    Logger.getRootLogger.setLevel(Level.WARN)

    // get sql from sql files
    val sql = getSQL(params.sqlFileName, params.dataDate)
    SimpleLogger.info(sql)
    val dataRDD = hiveContext.sql(sql).map(colsToStr)

    // Always writes 100 part files, shuffling whatever partitioning the query produced.
    dataRDD.repartition(100).saveAsTextFile(params.outPutPath)

    sc.stop()

  }

  /**
    * convert columns to string by hive columns spliter
    * @param cols
    */
  def colsToStr(cols: Row): String = {

    val colsBuffer = new ArrayBuffer[String]
    for (i <- 0 until cols.length) {
      val colValue = setValueWhenNull(cols(i))
      colsBuffer.append(colValue)
    }
    colsBuffer.mkString(HIVE_COL_SPLIT_CHAR)

  }

  /**
    * if input is null or a empty string, then set it to @HIVE_NULL_STRING, else return a trimed string
    * @param obj : r.get(i)
    */
  def setValueWhenNull(obj: Any): String = {

    // Blank values also become \N, and kept values lose surrounding whitespace.
    if (obj == null || obj.toString.trim.length == 0)  HIVE_NULL_STRING else obj.toString.trim

  }

  /**
    * set date param for sql sentence in files
    * @param fileName
    * @param dataDate
    * @return
    */
  def getSQL(fileName: String, dataDate: String): String = {

    // The space before each newline keeps tokens on adjacent lines apart.
    val sql = JobWithFunctions.readSQLContent(fileName)

    // find param count in sql sentence
    val regPattern = "\\%s".r
    // This is an iterator: counting it with size exhausts it, so m cannot be read again.
    val m = regPattern.findAllMatchIn(sql)

    // change to the same count
    val paramBuf = new ArrayBuffer[String]
    // Every %s gets the same date, e.g. two placeholders give format(dataDate, dataDate).
    for (i <- 0 until m.size) {
      paramBuf.append(dataDate)
    }

    // set param
    sql.format(paramBuf.toList:_*)

  }

}
