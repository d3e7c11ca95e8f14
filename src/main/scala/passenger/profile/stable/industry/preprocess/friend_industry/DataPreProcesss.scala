/*
 * Turns Hive query results into Spark RDDs for a pid-level friend graph. Affinity edges between
 * phones, minus the accounts in upper, come from getCorrelationsOfCoupon. transformPhoneToPid
 * rewrites both ends of each edge to pids using getPidAndPhone's mapping. bulidCorrelationsVectors
 * then keeps each user's strongest friends, and bulidOriginVectors gives every node a uniform
 * starting vector. Label vectors from getLabeledData are restricted to graph nodes by
 * bulidLabeledVector and bulidTestVector.
 */
package passenger.profile.stable.industry.preprocess.friend_industry

import breeze.linalg.DenseVector
import org.apache.spark.SparkContext
import org.apache.spark.SparkContext._
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext

object DataPreProcesss {

  /**
   * An edge is dropped if either of its ends is in this set.
   */
  val upper = Set("13800000001","13800000002","13800000003","13800000004")//大账号，剔除
  val topFriendsNum = 80//每个用户保留topK的好友个数
  val friendNumThresh = 2000//选择小于该阈值的好友数的用户，降低计算量

  /**
    * 获得通话（亲密度）关系数据
    */
  def getCorrelationsOfCoupon(sc:SparkContext,
                              friend_relation_sql:String):RDD[(String,String,Float)]={
    val hiveContext = new HiveContext(sc)
    // Column 2 must parse as a float, or the job fails with NumberFormatException.
    val relationsInput = hiveContext.sql(friend_relation_sql).map(x=>(x.getString(0),x.getString(1),x.getString(2).toFloat)).cache()

    //大账号剔除
    val relationsData = relationsInput.filter(x=>(!upper.contains(x._1) && !upper.contains(x._2)))
      .cache()

    relationsData
  }

  /**
    * 获得电话号码与pid的映射关系
    */
  def getPidAndPhone(sc:SparkContext,passenger_sql:String):RDD[(String,Long)]={
    val hiveContext = new HiveContext(sc)

    // Keyed by phone (column 1) to pid (column 0); a phone listed under several pids yields one
    // edge per pid.
    val passengeMap = hiveContext.sql(passenger_sql).map(x=>(x.getString(1),x.getString(0).toLong)).cache()

    passengeMap
  }

  /**
    * 将电话号码根据pid与phone的映射关系，转移到pid上去
    */
  def transformPhoneToPid(passengerMap:RDD[(String,Long)],
                          relationsData:RDD[(String,String,Float)]):RDD[(Long,Long,Float)]={
    // The right outer join plus the isDefined filter works as an inner join, so edges whose source
    // phone has no pid are dropped.
    val correlationsPid = passengerMap.rightOuterJoin(relationsData
      .map(x=>(x._1,(x._1,x._2,x._3)))).map(x=>{
      val flag = x._2._1.isDefined
      val pid = x._2._1.getOrElse(-1L)
      val friendPhone = x._2._2._2
      val relation = x._2._2._3
      (flag,(pid,friendPhone,relation))
    }).filter(_._1).map(_._2).cache()

    // Same pattern, now keyed by friend phone, so both ends must map to pids.
    val corelations = passengerMap.rightOuterJoin(correlationsPid
      .map(x=>(x._2,x))).map(x=>{
      val flag = x._2._1.isDefined
      val friendPid = x._2._1.getOrElse(-1L)
      val sourcePid = x._2._2._1
      val relation = x._2._2._3
      (flag,(sourcePid,friendPid,relation))
    }).filter(_._1).map(_._2).cache()

    corelations
  }

  /**
    * 生成用户的关系网，好友间的亲密度
    */
  def bulidCorrelationsVectors(corelations:RDD[(Long,Long,Float)]):RDD[(Long,Long)]={
    // Users with friendNumThresh or more edges are skipped entirely.
    val corelationsVectors = corelations.groupBy(_._1).filter(_._2.size<friendNumThresh).flatMap(x=>{
      val pid = x._1
      val pidInfo = x._2

      // Sorts by affinity descending and keeps the top 80, e.g. 100 edges leave the 80 heaviest,
      // reversed to (friend, pid).
      val value = pidInfo.map(x=>(x._2,x._3)).toArray.sortWith(_._2>_._2)
        .take(topFriendsNum).map(x=>(x._1,pid))
      // The self pair keeps every surviving user in the graph even if it has no kept friends.
      value ++ Array((pid,pid))
    }).cache()

    corelationsVectors
  }

  /**
    * 初始化用户信息
    */
  def bulidOriginVectors(corelaitonsVectors:RDD[(Long,Long)],
                         numClasses:Int):RDD[(Long, DenseVector[Double])] = {
    // For example, numClasses=4 gives (0.25, 0.25, 0.25, 0.25) for every node.
    var originVector = DenseVector(Array.fill(numClasses)(1.0/numClasses))
    val pidAll = corelaitonsVectors.flatMap(x=>Array(x._1,x._2)).distinct()
      .map(x=>(x,originVector)).cache()

    pidAll
  }

  /**
    * 生成有标签的用户（不论训练集还是测试集）
    */
  def bulidLabeledVector(userinfoSource:RDD[(Long,DenseVector[Double])],
                         pidAll:RDD[(Long, DenseVector[Double])]):RDD[(Long,DenseVector[Double])]={
    val userinfoAll = userinfoSource.join(pidAll).map(x=>(x._1,x._2._1))

    userinfoAll
  }

  /**
    * 生成测试集
    */
  def bulidTestVector(testUserLabelTest:RDD[(Long,DenseVector[Double])],
                      pidAll:RDD[(Long, DenseVector[Double])],
                      trainInfoSource:RDD[(Long,DenseVector[Double])]):RDD[(Long,DenseVector[Double])]={
    var testUserInfoAll = testUserLabelTest.join(pidAll).map(x=>(x._1,x._2._1))
    // subtract matches whole pairs, so a pid whose vector differs from its training entry stays in
    // the test set.
    testUserInfoAll = testUserInfoAll.subtract(trainInfoSource).cache()

    testUserInfoAll
  }

  /**
    * 将业务属性label数据转换为标签向量
    */
  def getLabeledData(sc:SparkContext,
                     numClasses:Int,
                     label_sql:String):RDD[(Long,DenseVector[Double])]={
    val hiveContext = new HiveContext(sc)

    val userinfoSource = hiveContext.sql(label_sql).map(x=>{
      val pid = x.getLong(0)
      val label = x.getInt(1)
      var weight = 1.0
      // The weight is optional and defaults to 1.0.
      if(x.size>=3){
        weight = x.getDouble(2)
      }
      val prob = new Array[Double](numClasses)
      // Labels are 1-based; label 2 with 3 classes gives (0, weight, 0), and 0 or a label above
      // numClasses throws.
      prob(label-1) = weight
      (pid,DenseVector(prob))
    }).cache()

    userinfoSource
  }

}
