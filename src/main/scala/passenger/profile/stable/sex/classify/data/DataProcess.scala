/*
 * Prepares inputs for propagating a two-class label over a friendship graph, reading every source
 * through the Hive queries held in Params. getRelationsData turns scored phone-to-phone relations
 * into pid-to-pid edges, and getLabeledData builds one-hot label vectors from two queries.
 * buildSimilarityMatrix calls both, prunes the graph and splits the labels. It returns the edge
 * list, a label vector for every graph pid, and the training and test labeled sets. Most
 * intermediate RDDs are cached and then counted to print their size, so each such count triggers a
 * Spark job.
 */
package passenger.profile.stable.sex.classify.data

import breeze.linalg._
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.hive.HiveContext
import passenger.profile.stable.sex.classify.SexSemi.Params

import scala.util.Try

class DataProcess {
  /**
   * 0.5 in both slots is the neutral prior for a pid with no known label.
   */
  val v = 0.5

  val originVector = DenseVector(this.v, this.v)

  def buildSimilarityMatrix(sc: SparkContext, params: Params): (RDD[(Long, Long)], RDD[(Long, DenseVector[Double])], RDD[(Long, DenseVector[Double])], RDD[(Long, DenseVector[Double])]) = {

    //一度好友关系
    val corrData = this.getRelationsData(sc, params)

    println("构建相似度矩阵，相似度向量")
    //计算邻接矩阵，增加一个单位矩阵
    val corelationsVectors = corrData.groupBy(_._1).flatMap { x =>
      val (pid, iter) = x
      val value = iter.map { x1 => (x1._2, x1._3)
      }.toArray.sortWith((x, y) => x._2 > y._2).take(80).map { x => (x._1, pid) }
      // The self-loop (pid, pid) is the identity added to the adjacency matrix.
      value ++ Array((pid, pid))
    }.cache()
    println("基于Pid的相似度矩阵已经构建完成，其大小为", corelationsVectors.count())

    println("先获取所有的pid数据，然后初始化其标签向量")
    // A pid takes part only if it is an end of some edge, so labeled pids outside the graph are
    // dropped by the join below.
    val pidAll = corelationsVectors.flatMap(x => Array(x._1, x._2)).distinct.map(x => (x, DenseVector(0.5, 0.5))).cache()

    val userinfoSource = this.getLabeledData(sc, params)

    val userinfoAll = userinfoSource.join(pidAll).map { x =>
      val (pid, (vec, _)) = x
      (pid, vec)
    }.cache()
    println("labeled 数据准备完毕，其数据大小为", userinfoAll.count())

    println("对labeled数据进行抽样，分为训练和测试集")
    // The fixed seed 11 makes the 80/20 split the same on every run.
    val dataSet = userinfoAll.randomSplit(Array(0.8, 0.2), seed = 11L)
    val userinfo = dataSet(0).cache()
    val userinfoTest = dataSet(1).cache()
    // Test truth is kept as pid to argmax index, so (0,1) gives 1.
    val userinfoTestMap = sc.broadcast(userinfoTest.map { x =>
      val (pid, label) = x
      (pid, argmax(label))
    }.collectAsMap())

    // Training pids keep their one-hot vector, and every other graph pid, test pids included,
    // starts at (0.5, 0.5).
    val labelAll = userinfo.rightOuterJoin(pidAll).map { x =>
      val (pid, (option, labelvector)) = x
      (pid, option.getOrElse(labelvector))
    }.cache()
    println("所有pid初始化相应的标签向量后，其大小为", labelAll.count())

    (corelationsVectors, labelAll, userinfo, userinfoTest)
  }

  //获取labeled data,并转为(pid,(1,0))形式
  def getLabeledData(sc: SparkContext, params: Params): RDD[(Long, DenseVector[Double])] = {
    println("second,基于labeled数据，get all userinfo，初始化label vector")

    val hiveContext = new HiveContext(sc)

    val sexLevel = hiveContext.sql(params.sexInfo).map { x: Row =>
      val pid = x.getLong(0)
      val sex = x.getInt(1)
      val prob = new Array[Double](2)
      // sex 1 sets index 0 and sex 2 sets index 1. Any other value throws and fails the job.
      prob(sex - 1) = 1.0
      (pid, DenseVector(prob))
    }

    val originVector = DenseVector(this.v, this.v)
    val cardidLevel = hiveContext.sql(params.cardidInfo).map { x =>
      Try {
        val pid = x.getLong(0)
        // An odd value sets index 0 and an even value sets index 1. Rows that fail to parse are
        // dropped through the Try.
        val sex = if (x.getString(1).toInt % 2 == 1) 0 else 1
        val prob = new Array[Double](2)
        prob(sex) = 1.0
        (pid, DenseVector(prob))
      }.toOption
    }.filter(_.isDefined).map(_.get)

    val userinfoSource = cardidLevel.fullOuterJoin(sexLevel).map { case (pid, (aa, bb)) =>
      // When both sources hold the pid, the cardid vector wins. A full outer join guarantees at
      // least one side is present.
      val prob = aa match {
        case Some(a) => a
        case None => bb match {
          case Some(b) => b
        }
      }
      (pid, prob)
    }.cache()
    println("labeled原始数据大小为", userinfoSource.count())
    val distinct_count=userinfoSource.map(_._1).distinct().count()
    println("去重后的Pid数目为",distinct_count)

    userinfoSource
  }

  /**
    * 计算用户关系强度
    */
  def getRelationsData(sc: SparkContext, params: Params): RDD[(Long, Long, Float)] = {
    val hiveContext = new HiveContext(sc)

    println("first,transform phone to pid")
    println("get relations data and build phone set")
    val relations_input = hiveContext.sql(params.corData).map { x =>
      (x.getString(0), x.getString(1), x.getString(2).toFloat)
    }.cache()
    println("原始好友关系数据大小为", relations_input.count())

    // 删掉量especially大的node
    val upper = Set("19900000001", "19900000002", "19900000003", "19900000004")
    // Drops every edge that has one of these phones at either end.
    val relations_data = relations_input.filter(x => (!upper.contains(x._1)) & (!upper.contains(x._2))).cache()
    println("过滤超大规模节点后好友关系数据大小为", relations_data.count())

    // 把phone用pid代替
    println("将Phone转换为pid，并过滤掉无效的Phone")
    val passenger_map = hiveContext.sql(params.passengerInfo)
      .map(x => (x.getString(1), x.getString(0).toLong)).cache()
    // Replaces the source phone with its pid and discards edges whose phone has no pid.
    val corelations_pid1 = passenger_map
      .rightOuterJoin(relations_data.map(x => (x._1, x)))
      .map { x =>
        val (k, v) = x
        var flag = true
        var pid = -1L
        v._1 match {
          case None => flag = false
          case Some(p) => pid = p
        }
        (flag, (pid, v._2._2, v._2._3))
      }
      .filter(_._1)
      .map(_._2).cache()
    // pid, frnd_phone_no, sim

    val corelations = passenger_map
      .rightOuterJoin(corelations_pid1.map(x => (x._2, x)))
      .map { x =>
        val (k, v) = x
        var flag = true
        var pid = -1L
        v._1 match {
          case None => flag = false
          case Some(p) => pid = p
        }
        (flag, (v._2._1, pid, v._2._3))
      }
      .filter(_._1)
      .map(_._2).cache()
    println("过滤friend并转换phone为pid后的数据大小为", corelations.count())

    corelations
  }
}
