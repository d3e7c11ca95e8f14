/*
 * Assigns each user an industry probability vector by label propagation over friend links.
 * Confident training users seed the vectors and stay fixed, while everyone else starts from an
 * initial weight. Each round replaces a user's vector with the normalised sum of the vectors
 * linked to it. Accumulators count label changes and test hits per round. The loop stops after
 * maxIterations rounds or once the change rate falls to minThreshold, and training vectors then
 * override the propagated results.
 */
package passenger.profile.stable.industry.preprocess.friend_industry

import java.util

import breeze.linalg.{DenseVector, argmax}
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import passenger.profile.stable.industry.Common

object Model extends Common {

  //利用好友关系对用户所属行业分类
  val reliableFriendsNum = 4
  def train(sc: SparkContext,
            allPidInitWeight: RDD[(Long, DenseVector[Double])],
            userInfoTrain: RDD[(Long, DenseVector[Double])],
            userInfoTest: RDD[(Long, DenseVector[Double])],
            corelationsVectors: RDD[(Long, Long)],
            industryParams: IndustryParams): RDD[(Long, (DenseVector[Double], Boolean))] = {
    val train_size = userInfoTrain.count()

    val originVector = DenseVector(new Array[Double](ACTUAL_INDUSTRY_NUM).map(x => 1.0 / ACTUAL_INDUSTRY_NUM))
    // Only pids in allPidInitWeight are kept. A training vector whose top probability reaches
    // EXT_PROB_THRESH replaces the initial weight, and every flag starts false.
    var  allPidIterVector = userInfoTrain
      .filter(x => x._2(argmax(x._2)) >= EXT_PROB_THRESH)
      .rightOuterJoin(allPidInitWeight)
      .map{
        case (pid, (label, labelVector)) =>
          val finalLP = if (!label.isEmpty) label.get else labelVector
          (pid, (finalLP, false))
      }
      .cache()
    // Maps each test pid to its most probable industry index, used only to score accuracy.
    val testBroadcast = sc.broadcast(userInfoTest.map(x => (x._1, argmax(x._2))).collectAsMap())
    val userBroadcast = sc.broadcast(userInfoTrain.filter(x => x._2(argmax(x._2)) >= EXT_PROB_THRESH).collectAsMap())
    val pidCount = allPidIterVector.count()
    val cor_size= corelationsVectors.count()
    println(s"pidCount=${pidCount}")
    var iterations = 0
    var changeRate = 1.0
    var changeCount = 0
    var correctRate = 0
    // changeRate starts at 1.0, so the first round runs whenever minThreshold is below 1.
    while (iterations < industryParams.maxIterations && changeRate > industryParams.minThreshold){
      iterations += 1
      println(s"开始第${iterations}轮迭代")
      var changeCount = sc.accumulator(0L)
      var allCount = sc.accumulator(0L)
      val correctCount = sc.accumulator(0L)
      val accMap =new util.HashMap[Double,Double]()
      var accAllArray = sc.broadcast(accMap)
      var originVector = DenseVector(new Array[Double](TRAIN_INDUSTRY_NUM).map(x => 1.0 / TRAIN_INDUSTRY_NUM))
      // Each pair (pid, friend_pid) sends pid's vector to friend_pid, so after grouping a user
      // holds the vectors of everyone linked to it. Users with no such link drop out of the RDD
      // from this round on.
      allPidIterVector = allPidIterVector
        .join(corelationsVectors) // rdd[(Long, ((DenseVector[Double], Boolean), Long))]
        .map { case (pid, ((pidWeightVector, _), friend_pid)) =>
        (friend_pid, (pid, pidWeightVector))
      }.groupByKey()
        .map { case(pid,vectors) =>
          val labeled = userBroadcast.value
          val test = testBroadcast.value
          val friendNum = vectors.size
          var high_conf = false
          // Results backed by at least reliableFriendsNum vectors are marked high confidence.
          if(friendNum >= reliableFriendsNum) high_conf = true
          var count = 0.0
          // Element-wise sum, then normalise: [0.2,0.8] and [0.6,0.4] sum to [0.8,1.2] and become
          // [0.4,0.6].
          var res = vectors.map(_._2).reduce((x,y) => x + y)
          var sum = res.toArray.sum
          res = res.map(x =>x/sum)
          // Confident training users keep their own vector whatever their friends hold.
          if(labeled.contains(pid)){
            res = labeled.get(pid).get
            high_conf = true
          }else{
            val labelNew = argmax(res)
            val labelOld = argmax(vectors.toMap.getOrElse(pid,originVector))
            if(labelNew != labelOld) changeCount += 1
          }
          if(test.contains(pid)){
            allCount+=1
            if(test.get(pid).get == argmax(res)){
              correctCount += 1
            }
            val prob = res(argmax(res))
            // 按5%划分概率区间
            val pos = (prob*100).toInt/5.0
            if(accAllArray.value.containsKey(pos)){
              var value = accAllArray.value.get(pos)
              value += 1
              accAllArray.value.put(pos,value)
            }else{
              accAllArray.value.put(pos,1)
            }
          }
          (pid, (res, high_conf))
        }
      // count() forces the lazy map above, so the accumulators and the bucket map are only filled
      // after this call.
      val sum = allPidIterVector.count()
      accAllArray.value.keySet().toArray.foreach{
        x=>
          val rate = accAllArray.value.get(x)/allCount.value
          println("x,rate")
          println(x,rate)
          println("end x,rate")
      }
      println(s"testSize=${allCount},correctCount=${correctCount.value.toDouble},trainSize=${train_size.toDouble}")
      println("准确率为", correctCount.value.toDouble / allCount.value.toDouble)
      println(s"changeCount.value.toDouble=${changeCount.value.toDouble}")
      println(s"pidCount=${pidCount}")
      println(s"maxIterations=${industryParams.maxIterations}")
      println(s"correlation size =${cor_size}")
      // Divides by the starting pid count, not by the current RDD size.
      changeRate = changeCount.value.toDouble / pidCount.toDouble
      println("label改变率为",changeRate)
    }
    // A training user's own vector, confident or not, wins and is flagged true. Otherwise the
    // propagated result stands.
    allPidIterVector = allPidIterVector.fullOuterJoin(userInfoTrain).map({
      case (pid, (extendedInfo, trainInfo)) =>
        if (!trainInfo.isEmpty) (pid, (trainInfo.get, true))
        else if (!extendedInfo.isEmpty) (pid, extendedInfo.get)
        else (pid, (originVector, true))
    })
    allPidIterVector
  }
}
