/*
 * Runs label propagation over a similarity graph on Spark. Each round spreads every node's label
 * vector to its neighbours, scaled by edge similarity, then sums and normalizes what arrives and
 * pins training nodes back to their known labels. Accumulators count changed labels and test
 * accuracy. The shared settings below must be set through init before modelTrain runs.
 */
package lib.algorithm

import breeze.linalg._
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD

object LabelPropagation {
  var maxIteration = 5
  /**
   * The loop stops once the fraction of changed labels is at or below this value.
   */
  var minThreshold = 0.1
  var originVector: DenseVector[Double] = null

  def init(maxiterationsParam: Int,
            minthresholdParam: Double,
           originVectorParam:DenseVector[Double]): Unit = {
    maxIteration = maxiterationsParam
    minThreshold = minthresholdParam
    originVector = originVectorParam

  }

  /**
    * LPA迭代计算过程
    * @param sc
    * @param corelationVectors  节点间相似度，(pid,(friend,similarity))
    * @param labelOrigin   初始的label向量，id->label
    * @param train  训练集
    * @param test   测试集
    * @return  计算结束后的label集合
    */
  def modelTrain(sc: SparkContext,
                 corelationVectors: RDD[(Long, (Long, Double))],
                 labelOrigin: RDD[(Long, DenseVector[Double])],
                 train: RDD[(Long, DenseVector[Double])],
                 test: RDD[(Long, DenseVector[Double])]): RDD[(Long, DenseVector[Double])] = {

    //更新所有节点的label
    var labelAll = labelOrigin
    // Taken once from the starting labels, so every round's change rate uses the same denominator.
    val pidCount = labelAll.count()
    //将测试集做成广播
    val testBroadcast = sc.broadcast(test.map{case (pid,label) => (pid,argmax(label))}.collectAsMap())
    //迭代,并判断退出条件
    var iterations = 0
    var changerate = 1.0
    while (iterations < maxIteration && changerate > minThreshold) {
      iterations += 1
      //标签改变的节点计数
      val changeCount = sc.accumulator(0l)
      //计算标签为无效标签的节点数--初始未打标的数目
      val unlabeledCount = sc.accumulator(0l)
      //有效标签节点数目
      val labeledCount = sc.accumulator(0l)
      //统计用于测试的节点数目
      val testCount = sc.accumulator(0l)
      //统计用于测试的全数据集的节点数目
      val allCount = sc.accumulator(0l)
      //统计分类正确的节点数
      val correctCount = sc.accumulator(0l)

      println("开始第"+ iterations +"轮迭代")

      // Edges are keyed by source id and re-keyed by target id, so only nodes with at least one
      // incoming edge get a row in the new labelAll.
      labelAll = labelAll
          .join(corelationVectors)
          .map{case (id, (labelVector,(otherId,similarity))) => (otherId,(id,labelVector,similarity))}
          .groupByKey()
          .leftOuterJoin(labelAll)
          .map{case (pid,(similarityInfo,labelBefore)) => {

            val testLabels = testBroadcast.value
            //邻居节点label扩散到当前节点，根据label及相似度计算新的label
            var res = similarityInfo.
              map{case(pid,label,weight) => label.map(value => value*weight)}.
              reduce(_+_)

            //归一化
            val sum = res.toArray.sum
            // Normalizes to sum 1, so [2.0, 6.0] becomes [0.25, 0.75]; a zero sum gives NaN
            // entries.
            res = res.map(_ / sum)
            val labelNew = argmax(res)
            // The old label is the node's own label of the last round; originVector stands in for
            // a node that had none, so init must set it before modelTrain.
            val labelOld = argmax(labelBefore.getOrElse(originVector))
            if(labelNew!=labelOld){
              changeCount += 1l
            }

            // Matches only a vector exactly equal to originVector.
            if(res==originVector){
              unlabeledCount += 1l
            }
            if(testLabels.contains(pid)){
              allCount += 1l
              if(testLabels(pid)==argmax(res)){
                correctCount += 1l
              }
            }

            (pid, res)
          }}
          .leftOuterJoin(train)
          .map(f => {
            // Training labels replace computed ones, keeping known nodes fixed every round.
            val (pid,(label,trainLabel)) = f
            (pid,trainLabel.getOrElse(label))
          })

      // This count is the action that runs the round, so the accumulators read below only hold
      // values after it.
      println("新label计算完成,输出"+iterations+"轮的部分label向量,总数大小为",labelAll.count())

      println("label改变的数目为",changeCount.value)
      println("无效label的数目为",unlabeledCount.value)
      changerate = changeCount.value.toDouble / pidCount
      println("label改变率为",changerate)

      println("统计测试数据集准确性")
      println("完整测试label数量大小为",allCount.value)
      println("完整测试label准确数量为",correctCount.value)
      // With no test nodes reached, allCount is zero and this prints NaN.
      println("完整测试label准确率为",correctCount.value.toDouble/allCount.value.toDouble)

    }

    labelAll

  }

}
