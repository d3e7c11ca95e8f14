/*
 * Prepares the inputs for age label propagation over a passenger graph with Spark. Hive query
 * results become pid-keyed affinity edges, then a row-normalized neighbor matrix, a starting class
 * vector for every graph pid, and one-hot labels over five age levels drawn from several sources.
 * run chains buildAffinityMat, buildInitClassVectors and constructLabeledData, splits the labels
 * 80/20 into training and test sets, and gives every unlabeled or held-out pid the initial vector.
 * Intermediate RDDs are mostly cached and counted right away so the logs report their sizes.
 * constructLabeledData reads the phone-to-pid object file at params.phone2pidMap, which
 * getPassengerIdMap writes, so that file must exist first.
 */
package passenger.profile.stable.age_ensemble.feature

import java.text.DecimalFormat

import breeze.linalg.{argmax, DenseVector}
import log.SimpleLogger
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext
import passenger.profile.stable.age_ensemble.AgeLabelPropagation.Params
import passenger.profile.stable.age_ensemble.{AgeLabelPropagation => ALP}

import scala.util.{Failure, Success, Try}

/**
  * 这个方法主要是从数据库中读取user info数据和passenger之间的affinity数据
  */
object DataPreProcessSemi {

  val decFormat = new DecimalFormat("0.00") // 设置小数位数格式

  /**
    * 从已经建好的表中获取好友关系数据
    * @param hiveContext  HiveContext
    * @param params 参数对象
    * @return  RDD[(String, String, Double)] 好友关系数据
    */
  def getCouponFriendshipData(hiveContext: HiveContext, params: Params): RDD[(String, String, Double)] = {


    // 获取数据,并过滤掉大规模节点
    // 过滤affinity为0的关系
    // 转换Affinity数据relationships
    val affinityData = hiveContext.sql(params.input).map(row =>
      (row.getString(0), row.getString(1), row.getDouble(2), row.getInt(3))
    ).filter(row => row._4 <= params.filterFriendNumber && row._3 != 0)
      .map(row => (row._1, row._2, row._3)).cache()

    // The count triggers the job that fills the cache, so the filtered edges are computed once and
    // reused by later callers. Rows whose fourth column exceeds filterFriendNumber, or whose
    // affinity is exactly 0, are already gone here.
    SimpleLogger.info(s"过滤超大规模节点和相似度为0后好友关系数据大小为 ${affinityData.count()}")

    affinityData
  }

  // 获取phone到id的映射关系
  def getPassengerIdMap(hiveContext: HiveContext, params: Params): RDD[(String, Long)] = {

    // 获取所有phone 到id的映射mapping
    val passengerMap = hiveContext.sql(params.passengerInfo).map(row =>
      (row.getString(1), row.getString(0).toLong)
    ).cache()

    // 保存到磁盘 phone -> pid
    if (params.phone2pidMap != null) {
      // Column 1 becomes the phone key and column 0 is parsed as the Long pid, so a non-numeric
      // pid fails the job. The file is written only when a path is set, and constructLabeledData
      // later loads it from the same path.
      passengerMap.coalesce(params.nPartitions).saveAsObjectFile(params.phone2pidMap)
      SimpleLogger.info(s"Saved phone-pid mapping to ${params.phone2pidMap}")
    }

    passengerMap
  }

  /**
    * 根据phone mapping生成基于id的affinity数据(同时过滤异常pid)
    * @param affinityData  基于phone的affinity数据
    * @param passengerMap  phone到id的映射
    * @return RDD[(Long, Long, Double)]  (id1, id2 ,affinity)
    */
  def phone2Pid(affinityData: RDD[(String, String, Double)],
                passengerMap: RDD[(String, Long)]): RDD[(Long, Long, Double)] = {

    // phone转换为pid并过滤不存在的pid
    val affinityPid = passengerMap.rightOuterJoin(affinityData.map(x => (x._1, x)))
      .map { case (phonei: String, (pidi: Option[Long], (phoneii: String, phonej: String, affinity))) =>
        // A None from the right outer join means this phone has no pid, so the flag marks the edge
        // to be dropped. A phone mapped to two pids yields two edges, one per pid.
        var flag = true
        var pid = -1L
        pidi match {
          case None => flag = false
          case Some(p) => pid = p
        }
        // false 过滤
        (flag, (pid, phonej, affinity))
      }.filter(row => row._1).map(_._2).cache()

    // Every edge now has a pid on its first side, while the friend side is still a phone.
    SimpleLogger.info(s"过滤passenger并转换phone为pid后的数据大小为 ${affinityPid.count()}")

    // friend转换为pid并过滤
    val affinity = passengerMap.rightOuterJoin(affinityPid.map(x => (x._2, x)))
      .map { case (phonej: String, (pidj: Option[Long], (pidi, phonejj: String, d))) =>
        // The same lookup is repeated with the friend phone as the join key, so an edge survives
        // only when both phones resolve to pids.
        var flag = true
        var pid = -1L
        pidj match {
          case None => flag = false
          case Some(p) => pid = p
        }
        (flag, (pidi, pid, d))
      }.filter(row => row._1).map(_._2).cache

    SimpleLogger.info(s"过滤friend并转换phone为pid后的数据大小为 ${affinity.count()}")
    // first() needs at least one surviving edge and throws on an empty RDD.
    SimpleLogger.info(affinity.first().toString())

    affinity
  }

  /**
    * 基于pid的affinity数据构建图结构，为后期的Label Propagation做准备
    * @param affinity    affinity数据
    * @param params      算法参数
    * @return  RDD[(Long, (Long, Double))]  每个passenger及其最近的
    */
  def buildAffinityMat(affinity: RDD[(Long, Long, Double)],
                       params: Params): RDD[(Long, (Long, Double))] = {

    SimpleLogger.info("构建相似度矩阵，相似度向量")

    // Edges are grouped by source pid, sorted by affinity in descending order, and cut to the
    // takeNum strongest. Each kept edge is emitted as (neighbor, (source, affinity)), so the key
    // is the neighbor pid.
    val affinityMat = affinity.groupBy(_._1).flatMap(row => {

      // take函数调整take passenger的大小
      val value = row._2.map(entry => (entry._2, entry._3)).toArray.sortWith(_._2 > _._2).
        take(params.takeNum).map(entry => {
        val pid2 = entry._1
        val pid1 = row._1
        val affinity = entry._2

        (pid2, (pid1, affinity))
      })

      // A self edge with weight 0 is added, so the source appears in its own row without changing
      // the weight sum.
      val valuePlusSelf = value ++ Array((row._1, (row._1, 0.0)))

      // Example: affinities 0.6, 0.3 and 0.1 with takeNum 2 keep 0.6 and 0.3 plus the self 0.0.
      // The sum is 0.9, giving weights 0.667, 0.333 and 0. If every kept affinity is 0, the sum is
      // 0 and each weight becomes NaN.
      val valueSum = valuePlusSelf.map(_._2._2).sum

      valuePlusSelf.map(row => {
        val pid2 = row._1
        val (pid1, affinity) = row._2

        // 归一化affinity
        (pid2, (pid1, affinity / valueSum))
      })

    }).cache()

    SimpleLogger.info(s"基于Pid的相似度矩阵已经构建完成，其大小为 ${affinityMat.count()}")

    val pidtest = "13912095".toLong
    affinityMat.filter(_._2._1 == pidtest).collect().foreach(x => {
      SimpleLogger.info(s"00000000000 ${x._1}\t${x._2._1}\t${x._2._2}")
    })

    SimpleLogger.info("affinityMat samples " + affinityMat.first().toString())

    affinityMat
  }

  /**
    * 基于graph和初始labeled Passenger构建初始training data
    * 要构建的数据 (id, (1.0, 0, 0, 0, 0)) 类似这种形式
    * @param affinityVectors    affinity矩阵
    * @return RDD[(Long, DenseVector[Double])] 样本数据
    */
  def buildInitClassVectors(affinityVectors: RDD[(Long, (Long, Double))]): RDD[(Long, DenseVector[Double])] = {

    val initVector = ALP.getInitClassVector()

    SimpleLogger.info("先获取所有的pid数据，然后初始化其标签向量")
    // Pids from both sides of every edge are deduplicated, so a pid that only receives edges still
    // gets a vector. Every pid gets the same initVector value.
    val allAffinityVectors = affinityVectors.flatMap(x => Array(x._1, x._2._1)).distinct().
      map(pid => (pid, initVector)).cache()

    SimpleLogger.info(s"Got all init label vectors: ${allAffinityVectors.count()}")

    allAffinityVectors
  }

  /**
    * 获取comp_passengers和db_passengers的标注数据
    *
    * @param allAffinityVector    affinity向量
    * @param hiveContext          HiveContext
    * @param sc                   SparkContext
    * @param params               参数对象
    * @return  RDD[(Long, DenseVector[Double])]  (pid, (probs))
    */
  def constructLabeledData(allAffinityVector: RDD[(Long, DenseVector[Double])],
                           hiveContext: HiveContext,
                           sc: SparkContext,
                           params: Params): RDD[(Long, DenseVector[Double])] = {
    // Get labeled passengers from DB passengers
    // 只选取标注概率为1的
    val initVector = ALP.getInitClassVector()

    // (pid, ageLevel) => (pid, probs)
    var ageLevels = hiveContext.sql(params.inputAge).map(row => {
      // The age column is used directly as a 1-based level. A value outside 1 to 5 gives an index
      // outside the five-slot array and fails the task, because this step has no Try.
      val pid = row.getLong(0)
      val age = row.getInt(1)
      val prob = new Array[Double](5)
      prob(age - 1) = 1.0

      (pid, DenseVector(prob))
    })

    SimpleLogger.info("Got all pid's with labeled class vector")

    val phone2pidMap = sc.objectFile[(String, Long)](params.phone2pidMap)
    val driverAgeLevels = hiveContext.sql(params.inputDrIdNo).map(row => {
      Try {
        val phone = row.getString(0)
        // Characters 7 to 10 of the ID string are read as the birth year. Example: 1985 gives
        // (1985 - 1940) / 10 = 4, which sets slot 3. A string that is short, null or non-numeric
        // is caught by Try and dropped.
        val year = row.getString(1).substring(6, 10).toInt
        val ageLevel = (year - 1940) / 10

        (phone, ageLevel)
      } match {
        case Success(info) => Some(info)
        case Failure(_) => None
      }
    }).filter(_.isDefined).map(_.get).filter { case (phone, ageLevel) =>
      // Only the years 1950 to 1999 give levels 1 to 5. Integer division maps 1940 to 1949 to 0
      // and later years to 6 or more, and those rows are removed here.
      ageLevel >= 1 && ageLevel <= 5
    }.join(phone2pidMap).map { case (phone, (ageLevel, pid)) =>
      val prob = new Array[Double](5)
      prob(ageLevel - 1) = 1.0
      (pid, DenseVector(prob))
    }

    SimpleLogger.info("Got all driver/passengers' ID card no and transform to age levels")

    /**
      * ageLevels 与 driverAgeLevels可能存在不同的年龄为标准(应该不会，但现在看是存在)
      * 这里优先选取 driverAgeLevels的数据，没有才选用ageLevels的数据
      */
    ageLevels = ageLevels.fullOuterJoin(driverAgeLevels)
      .map { case (pid, (probsPsg, probsDr)) =>
        // When both sources label a pid, the label derived from the ID card wins. A pid that
        // appears several times on either side produces one row for each pairing.
        val prob = (probsPsg, probsDr) match {
          case (_, Some(probsDr)) => probsDr
          case (Some(probsPsg), None) => probsPsg
          case (None, None) => initVector
        }
        (pid, prob)
      }.cache()

    SimpleLogger.info("Merged passenger label probs with drivers'")

    // 结合comp_passenger和db_passenger数据
    var labeledAffinityVectors = hiveContext.sql(params.userInfo).map(row => {
      Try {
        val pid = row.getLong(0)
        val year = row.getString(1).substring(6, 10).toInt
        val ageLevel = (year - 1940) / 10
        (pid, ageLevel)
      } match {
        case Success(info) => Some(info)
        case Failure(_) => None
      }
    }).filter(_.isDefined).map(_.get).filter { case (pid, ageLevel) =>
      ageLevel >= 1 && ageLevel <= 5
    }.map { case (pid, ageLevel) =>
      val prob = new Array[Double](5)
      prob(ageLevel - 1) = 1.0

      (pid, DenseVector(prob))
    }.fullOuterJoin(ageLevels).map { case (pid, (probsComp, probsDb)) =>
      // The userInfo label takes priority over the merged label. The (None, None) branch cannot
      // fire, because a full outer join always fills at least one side.
      val prob = (probsComp, probsDb) match {
        case (Some(probs), _) => probs
        case (None, Some(probs)) => probs
        case (None, None) => initVector
      }
      (pid, prob)
    }.cache() // (pid, probs)

    SimpleLogger.info(s"labeled原始数据大小为 ${labeledAffinityVectors.count()}")

    // The labels are saved before the graph filter below, so the saved output also holds pids that
    // are absent from the affinity graph.
    ALP.savePidClassVectors(labeledAffinityVectors, params.outputSource)
    SimpleLogger.info(s"Saved labeledAffinityVectors to ${params.outputSource}")

    // Duplicate keys from the joins above can make the row count larger than this distinct pid
    // count.
    val distinct_count = labeledAffinityVectors.map(_._1).distinct().count()
    SimpleLogger.info(s"去重后的Pid数目为 ${distinct_count}")

    // 对labeled进行过滤，去除无用数据
    labeledAffinityVectors = labeledAffinityVectors.join(allAffinityVector)
      .map(row => {
        val pid = row._1
        val (probs, probsInit) = row._2
          (pid, probs)
      }).cache()
    SimpleLogger.info(s"labeled affinity 数据准备完毕，其数据大小为 ${labeledAffinityVectors.count()}")

    // 统计下各类的数目
    SimpleLogger.info(s"labeled affinity 数据各label数量： ")
    // argmax returns the slot index, so level k is reported as k - 1. The counts are collected to
    // the driver and logged.
    val eachlabelCount = labeledAffinityVectors.
      map(pidProbs => (argmax(pidProbs._2), 1)).reduceByKey(_ + _).collect()
    eachlabelCount.foreach(labelCount => {
      SimpleLogger.info(s"${labelCount._1}, ${labelCount._2}")
    })

    labeledAffinityVectors
  }

  /**
    * 运行整个数据的处理过程，获取训练数据
    * @param params 算法参数
    * @return  (trainingSet, trainingSetLabeled, testSet, affinityMat)
    */
  def run(sc: SparkContext, params: Params)
  : (RDD[(Long, DenseVector[Double])], 
      RDD[(Long, DenseVector[Double])], 
      RDD[(Long, DenseVector[Double])], 
      RDD[(Long, (Long, Double))]) = {
    val hiveContext = new HiveContext(sc)

    // 设置参数
    // 最小迭代阈值、最大迭代次数、好友数量过滤阈值、选取的好友数量
    val minThreshold = params.minThreshold
    val maxIterations = params.maxIterations
    val filterFriendNumber = params.filterFriendNumber
    val topFriendNum = params.takeNum

    SimpleLogger.info(s"minThreshold = $minThreshold; maxIterations = $maxIterations;" +
      s"filterfriendnumber=$filterFriendNumber; takenum=$topFriendNum")

    // The affinity edges come from PassengerAffinityNetwork and are saved to
    // params.affinityNetwork before any further processing.
    val affinityNetwork = new PassengerAffinityNetwork(sc, params)

    val affinity = affinityNetwork.getNetworkStructure

    // Save the network to disk
    affinity.coalesce(params.nPartitions).saveAsObjectFile(params.affinityNetwork)
    SimpleLogger.info(s"Saved affinity network to ${params.affinityNetwork}")

    // 计算得到相似度矩阵
    val affinityMat = buildAffinityMat(affinity, params)
    // 初始化训练数据，里面包括标记好的passenger和未标记的passenger
    val allClassVectors = buildInitClassVectors(affinityMat)

    // 构建labeled data
    val labeledClassVectors = constructLabeledData(allClassVectors, hiveContext, sc, params)

    // Randomly split labeled data into train/test sets
    SimpleLogger.info("对labeled数据进行抽样，分为训练和测试集")
    // The fixed seed makes the 80/20 split repeat across runs as long as the input data and its
    // partitioning stay the same.
    val dataSplits = labeledClassVectors.randomSplit(Array(0.8, 0.2), seed = 11L)
    val trainingSetLabeled = dataSplits(0).cache()
    val testSet = dataSplits(1).cache()

    SimpleLogger.info(s"Test set size: ${testSet.count()}, 测试集年龄分布：")
    testSet.map(x => (argmax(x._2), 1)).reduceByKey(_ + _).collect().foreach(x => SimpleLogger.info(s"${x._1}\t${x._2}"))
    SimpleLogger.info(s"Labeled training set: ${trainingSetLabeled.count()}")

    // Append unlabeled vectors to training set
    val trainingSet = trainingSetLabeled.rightOuterJoin(allClassVectors)
      .map { case (pid, (probs, probsInit)) => (pid, probs.getOrElse(probsInit)) }.cache()
    // The count forces the cached training set to be built before the RDDs are returned.
    val pidCount = trainingSet.count()
    SimpleLogger.info(s"Added unlabeled pid's and class vectors to training set, size = $pidCount")
    // 这里trainingSet包括了有标签和没有标签的所有数据，他是所有数据
    // trainingSetLabeled 是有标签的数据，他是所有数据的子集
    // testSet 是测试集数据  他是 trainingSetLabeled的子集
    // affinityMat 是边的关系数据 (pid1, (pid2, affinity))
    (trainingSet, trainingSetLabeled, testSet, affinityMat)
  }

}
