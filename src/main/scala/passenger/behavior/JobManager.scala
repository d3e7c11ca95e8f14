/*
 * Runs a list of behavior jobs on Spark and merges their per-passenger output into one delimited
 * row per pid, saved to the configured HDFS output path. Each job's rows carry its numeric ID in
 * column 0 and the pid in column 1. addJob hands out IDs in insertion order, and getColStart maps
 * an ID to that job's first column in the merged row. mergeData chooses between two modes:
 * computing every job from scratch, or history mode, which moves the existing output aside, keeps
 * it, and recomputes only the jobs flagged in the rerun setting. All jobs must be added before
 * mergeData is called, because IDs, column offsets and flag positions all follow list order.
 */
package passenger.behavior

import global_constants.GlobalConstants
import gardano.HdfsUtility
import log.SimpleLogger
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext
import passenger.behavior.constant.PassengerBehaviorConstants
import passenger.behavior.interfaces.{Job, JobWork}
import passenger.behavior.tools.BehaviorContext

import scala.collection.mutable.ArrayBuffer
import scala.sys.process._

/**
  * job管理器
  */
class JobManager extends Serializable {
  /**
   * Position i holds the job with ID i + 1, and history mode pairs it with the i-th rerun flag, so
   * insertion order matters.
   */
  private val jobs = ArrayBuffer[JobWork]()

  def addJob(job: Job): Unit = {
    // IDs start at 1 and give this job's place in the merged row, because column 0 holds the pid;
    // getColStart turns the ID into the job's first column.
    val jobID = getJobListLength + 1
    SimpleLogger.info("Adding job:" + jobID + "," + job.getJobName)
    jobs.append(new JobWork(jobID, job))
  }

  def getJobListLength(): Int = {
    jobs.length
  }

  /**
    * 合并所有job的产出数据
    */
  def mergeData(context: BehaviorContext, sc: SparkContext) = {
    // A mode value other than the new or history value leaves the output untouched.
    val runMode = context.getProp.getProperty(PassengerBehaviorConstants.CONF_NAME_RUN_MODE)
    SimpleLogger.info("run mode:" + runMode)
    if(runMode.equals(PassengerBehaviorConstants.CONF_VALUE_RUN_MODE_NEW)) {
      newModeAndMerge(context, sc)
    } else if(runMode.equals(PassengerBehaviorConstants.CONF_VALUE_RUN_MODE_HISTORY)) {
      val reRunJobFlagStr = context.getProp().getProperty(PassengerBehaviorConstants.CONF_NAME_RERUN_JOB_FLAG)
      val jobFlags = reRunJobFlagStr.split(",")

      // Flags are positional, one per job in the order the jobs were added. On a count mismatch
      // nothing is recomputed and only a message is logged.
      if(jobFlags.length == jobs.length) {
        //检查历史项是否存在
        val dataPath = context.getParams.outputHdfsPath + "/_SUCCESS"
        SimpleLogger.info(s"开始检测历史数据:${dataPath}")
        if(HdfsUtility.checkHistoryDatas(dataPath)) {
          SimpleLogger.info(s"历史数据:${dataPath}存在,开始计算指定Job的数据")
          historyModeAndMerge(context,sc)
        } else {
          SimpleLogger.info(s"历史数据:${dataPath}不存在,或使用new mode计算数据")
        }
      } else {
        SimpleLogger.info("计算部分历史项失败:现有的job数与配置的job数不一致,请检查PassengerBehavior类与配置参数rerun_job_flag")
      }
    }
  }

  /**
    * 读取历史job数据,合并新job数据
    */
  def historyModeAndMerge(context: BehaviorContext, sc: SparkContext) = {
    val hiveContext = new HiveContext(sc)
    //将历史数据move到新目录,用于生成新数据
    val tmpPath = getBasePath(context.getParams.outputHdfsPath) + "/tmp/"

    // Clearing the temp directory first keeps earlier moved files from being read back together
    // with the files moved now.
    delTmpPath(tmpPath) //删除临时目录
    SimpleLogger.info(s"将数据mv到${tmpPath}")

    val movedDataPath = copyHistoryData(context.getParams.outputHdfsPath)

    // An empty path means the move failed, so nothing is read or written.
    if(movedDataPath.trim().length() > 0) {
      // History rows get tag 0 so they can be grouped with job rows by the pid in column 1 and
      // still be told apart from them, since job IDs start at 1.
      var rdds = sc.textFile(movedDataPath).map { behaviorInfoStr =>
        "0" + GlobalConstants.HIVE_COL_SPLIT_CHAR + behaviorInfoStr
      }
      val reRunJobFlagStr = context.getProp().getProperty(PassengerBehaviorConstants.CONF_NAME_RERUN_JOB_FLAG)
      val jobFlags = reRunJobFlagStr.split(",")

      for(i<-0 until jobFlags.length) {
        // Flag i selects jobs(i), whose ID is i + 1. Any value other than "1" keeps that job's
        // history columns as they are.
        if(jobFlags(i).equals("1")) {
          SimpleLogger.info("正在重新计算" + jobs(i).getJobTitle + ",job id:" + jobs(i).getJobID)
          rdds = rdds.union(jobs(i).getDatas(sc, hiveContext, context))
        }
      }

      val lastRDD = rdds.map{behaviorInfoStr =>
        val pid = behaviorInfoStr.split(GlobalConstants.HIVE_COL_SPLIT_CHAR)(1)
        Tuple2(pid, behaviorInfoStr)
      }.groupByKey().map { case(pid, behaviorStrs) =>
          // A pid with no history row starts from the pid alone. Only the first history row is
          // used.
          val historyDataStrs = behaviorStrs.toList.filter { x => x.split(GlobalConstants.HIVE_COL_SPLIT_CHAR)(0) == "0"}
          // The row starts from the first history row with its tag removed, so index 0 is the pid
          // and each job's columns sit at their getColStart offsets.
          val historyDataStr = {
            //去第一个0标签
            val parts = if(historyDataStrs.length > 0) historyDataStrs(0).split(GlobalConstants.HIVE_COL_SPLIT_CHAR).tail else Array(pid)
            // History rows shorter than the jobs' columns are padded with Hive nulls. For example,
            // with 3 two-column jobs and a row [pid, a], the result is [pid, a, NULL, NULL].
            val colsArray = new Array[String](getColStart(jobs.length + 1))
            for(i<-0 until colsArray.length) {
              if(i < parts.length) {
                colsArray(i) = parts(i)
              } else {
                colsArray(i) = GlobalConstants.HIVE_NULL_STRING
              }
            }

            for(behaviorStr <- behaviorStrs) {
              val behaviorParts = behaviorStr.split(GlobalConstants.HIVE_COL_SPLIT_CHAR)
              val jobID = behaviorParts(0).toInt

              // The history row's own tag 0 is skipped here, so only recomputed jobs overwrite
              // their columns.
              if(jobID > 0) {
                // The columns after the tag and pid are laid over the job's slot. For example,
                // with column sizes 3 and 2, job 2's single value lands at index 1 + 2 = 3.
                behaviorParts.slice(2, behaviorParts.length).copyToArray(colsArray, getColStart(jobID))
              }
            }
            colsArray.mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
          }
          historyDataStr
      }.filter { x => x.trim().length() > 0}

      SimpleLogger.info("Saving to: " + context.getParams().outputHdfsPath)
      lastRDD.repartition(480).saveAsTextFile(context.getParams().outputHdfsPath+"")
    }
  }

  /**
    * 在没有历史job数据情况,运行所有job数据
    */
  def newModeAndMerge(context: BehaviorContext, sc: SparkContext) = {
    val hiveContext = new HiveContext(sc)
    SimpleLogger.info("Merge datas.....")
    SimpleLogger.info("Job size:" + jobs.length)

    SimpleLogger.info("Job info:")
    for (job <- jobs) {
      SimpleLogger.info("ID:" + job.getJobID + ",Title:" + job.getJobTitle)
    }

    // Widths are kept by position so that a pid missing from job i + 1 can be padded with that
    // job's size minus the pid column in Hive nulls.
    val jobColSize = new Array[Int](jobs.length)
    var rdds: RDD[String] = null
    for (i <- 0 to jobs.length - 1) {
      jobColSize(i) = jobs(i).getColSize
      if (rdds == null) {
        rdds = jobs(i).getDatas(sc, hiveContext, context)
      } else {
        rdds = rdds.union(jobs(i).getDatas(sc, hiveContext, context))
      }

    }

    //将rdds做进一步处理,key:pid,value:所有job的rdd
    val lastRDDs = rdds.map { behaviorInfoStr =>
      val pid = behaviorInfoStr.split(GlobalConstants.HIVE_COL_SPLIT_CHAR)(1)
      Tuple2(pid, behaviorInfoStr)
    }.groupByKey()
      .map { case (pid, behaviorStrs) =>
        // There is one slot per job, indexed by job ID, and each slot holds that job's columns
        // already joined by the separator.
        val colNum = jobs.length + 1 //jobs length 加上一个pid列
      //声明所有列的数组
        val jobStrArray = new Array[String](colNum)
        jobStrArray(0) = pid //第0列为pid

        for (behaviorStr <- behaviorStrs) {
          //合并所有job字符串
          val parts = behaviorStr.split(GlobalConstants.HIVE_COL_SPLIT_CHAR)
          val jobID = parts(0).toInt //jobID
        val fillStrValue = parts.slice(2, parts.length).mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
          // If a job yields several rows for one pid, the last one seen here wins.
          jobStrArray(jobID) = fillStrValue
        }

        for (i <- 1 until jobStrArray.length) {
          //遍历所有job字符串,将没有数据的字段用Hive空值进行替代
          if (jobStrArray(i) == null || jobStrArray(i).trim().length <= 0) {
            // For example, a job of column size 3 with no row for this pid is filled with two null
            // columns.
            val colSize = jobColSize(i - 1) - 1
            jobStrArray(i) = getHiveNullStr(colSize)
          }
        }
        // A job with getColSize 1 (the pid alone) adds no column.
        jobStrArray.filter(_.nonEmpty).mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
      }
    SimpleLogger.info("Saving to: " + context.getParams().outputHdfsPath)
    lastRDDs
      .filter { behaviorInfo => behaviorInfo.split(GlobalConstants.HIVE_COL_SPLIT_CHAR)(0) != GlobalConstants.HIVE_NULL_STRING }
        .coalesce(480)
        .saveAsTextFile(context.getParams().outputHdfsPath + "")

  }

  /**
    * 第jobID个job的列在合并行中的起始位置:pid之后,排在它前面的job的列之后。
    * jobs.length + 1 给出整行的列数
    */
  def getColStart(jobID: Int): Int = {
    // For example, with column sizes 3, 2 and 4, IDs 1, 2 and 3 start at 1, 3 and 4, and
    // getColStart(4) = 1 + 2 + 1 + 3 = 7 is the full row width.
    1 + jobs.take(jobID - 1).map(_.getColSize - 1).sum
  }

  /**
   * Returns colSize Hive null strings joined by the separator. A size of zero or less gives an
   * empty string.
   */
  def getHiveNullStr(colSize: Int): String = {
    val buf = ArrayBuffer[String]()
    for(i<- 0 until colSize) {
      buf.append(GlobalConstants.HIVE_NULL_STRING)
    }
    buf.mkString(GlobalConstants.HIVE_COL_SPLIT_CHAR)
  }

  /**
    * 将hdfs上的文件mv到临时目录,用于进行后续的计算
    */
  def copyHistoryData(pathStr: String): (String) = {
    var tmpPath = getBasePath(pathStr) + "/tmp/"
    ("hadoop fs -mkdir -p " + tmpPath).!
    //将数据移动到临时目录
    val mvDataResult = ("hadoop fs -mv " + pathStr + "/* " + tmpPath).!

    // Only a zero exit code from mv counts as success. Any other code returns an empty path.
    if(0 == mvDataResult) {
      SimpleLogger.info(s"已将数据:${pathStr} 转移到:${tmpPath}")
      // 删除已清空的输出目录,以便重新写入
      ("hadoop fs -rm -r " + pathStr).!
      return tmpPath
    } else {
      return ""
    }

  }

  /**
    * 删除hdfs上的临时目录
    */
  def delTmpPath(tmpPathStr: String) = {
    // The value stays -1 if the command throws, so the success message is logged only on a zero
    // exit code.
    var delResult = -1
    try {
      delResult = ("hadoop fs -rm -r " + tmpPathStr).!
    } catch {
      case ex: Exception => {
        SimpleLogger.info("删除临时目录失败:" + tmpPathStr)
        ex.printStackTrace()
      }
    }
    if(0 == delResult) {
      SimpleLogger.info("已删除历史数据:" + tmpPathStr)
    }

  }

  /**
    * 获取路径的上三级目录
    */
  def getBasePath(hdfsPath: String): String = {
    val parts = hdfsPath.split("/")
    // Drops the last three path segments, so /a/b/c/d/e becomes /a/b. A path with three or fewer
    // segments, such as /a/b/c, gives an empty string.
    parts.slice(0, parts.length - 3).mkString("/")
  }
}
