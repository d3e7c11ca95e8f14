/*
 * Spreads label probability vectors across a graph of node pairs in Spark, then writes a final
 * label for each node. semiLearning repeatedly replaces each node's vector with the normalized
 * mean of the vectors of nodes paired with it. It then resets nodes found in train to their known
 * vectors and logs change and accuracy counts gathered through accumulators. The loop stops at
 * maxiterations, or once the share of changed labels falls to minthreshold or below. Test vectors
 * then override the results before output.
 */
package passenger.profile.stable.sex.classify.algorithm

import breeze.linalg.{DenseVector, argmax}
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD

/**
 * 模型训练
 */

class ModelTrain {

  /**
   * 半监督模型训练入口
   *
   * @param sc                 SparkContext
   * @param output             结果输出路径
   * @param originVector       原始标签向量
   * @param maxiterations      最大迭代次数
   * @param minthreshold       标签稳定时迭代终止条件
   * @param corelationVectors  节点间的相似度
   * @param labelOrigin        原始标签向量
   * @param train              已知的标签向量
   * @param test               测试数据集
   */
  def semiLearning(sc: SparkContext, output: String, originVector : DenseVector[Double], maxiterations: Int, minthreshold: Double,
                   corelationVectors: RDD[(Long, Long)], labelOrigin: RDD[(Long, DenseVector[Double])],
                   train: RDD[(Long, DenseVector[Double])], test: RDD[(Long, DenseVector[Double])]) {
    var label_all = labelOrigin
    val count_pid = label_all.count
    // Each test label is reduced to the index of its largest component and broadcast to every
    // executor as a map keyed by node id.
    val test_broadcast = sc.broadcast(test.map(x=>(x._1, argmax(x._2))).collectAsMap)
    var iterations = 0
    var changerate = 1.0
    while(iterations < maxiterations && changerate > minthreshold){
      iterations += 1
      val change_count = sc.accumulator(0L)
      val unlabeled_count = sc.accumulator(0L)
      val test_all_count = sc.accumulator(0L)
      val test_correct_count = sc.accumulator(0L)
      val high_count = sc.accumulator(0L)
      val labeled_count = sc.accumulator(0L)
      val all_count = sc.accumulator(0L)
      val correct_count = sc.accumulator(0L)
      println(s"开始第$iterations"+"轮迭代")
      // Joining on the first node of each pair and then keying by the second means each node
      // collects the vectors of all nodes paired to it. A node that never appears as a second
      // element drops out of label_all.
      label_all = label_all.join(corelationVectors).map(x=>(x._2._2, (x._1, x._2._1))).groupByKey.map(x=>{
        // 跳转概率矩阵 x 节点label向量 累加 更新label
        val test = test_broadcast.value
        val pid = x._1
        val size = x._2.size
        var high_conf = false
        // Four or more contributing vectors mark the node as high confidence.
        if(size >= 4){
          high_conf = true
        }
        val vectors = x._2
        var count = 0.0
        // The vectors are averaged and then scaled to sum to 1. For example, (1,0), (0,1) and
        // (1,0) average to (0.667, 0.333), which already sums to 1.
        var res = vectors.map(_._2).reduce(_+_).map(_/size)
        val sum = res.toArray.sum
        res = res.map(_/sum)
        if(high_conf){
          high_count += 1
        }
        val label_new = argmax(res)
        // The old label comes from the node's own vector only when the node is paired with itself;
        // otherwise originVector is used.
        val label_old = argmax(vectors.toMap.getOrElse(pid, originVector))
        if(!(label_new == label_old)){
          change_count += 1
        }
        if (res == originVector)
          unlabeled_count += 1
        if (test.contains(pid)){
          all_count += 1
          if (test.apply(pid) == argmax(res))
            correct_count += 1
          if(high_conf){
            test_all_count += 1
            if (test.apply(pid) == argmax(res))
              test_correct_count += 1
          }
        }
        (pid, res)
      }).leftOuterJoin(train).map(x=>{
        // 如果是已知label的向量,更新为已知的label向量
        val pid = x._1
        // Known training vectors replace the propagated ones, so labeled nodes stay fixed from one
        // iteration to the next.
        var res = x._2._1
        x._2._2 match {
          case Some(value) => {
            res = value
            labeled_count += 1
          }
          case None => Unit
        }
        (pid, res)
      })
      // The count runs this round's computation. The accumulators hold this round's values only
      // after it, so the reads below must come after this line.
      println("新label计算完成,输出"+ iterations + "轮的部分label向量,总数大小为",label_all.count)
      println("label改变的数目为",change_count.value)
      println("无效label的数目为",unlabeled_count.value)
      // The divisor is the node count taken before the first iteration, not the current count.
      changerate = change_count.value / count_pid.toDouble
      println("label改变率为",changerate)
      println("统计测试数据集准确性")
      println("高可信度的label数目为",high_count.value)
      println("数据集中labeled数目为",labeled_count.value)
      println("高可信度测试label数量大小为",test_all_count.value)
      println("高可信度测试label准确数量为",test_correct_count.value)
      // With zero high-confidence test nodes this division is 0/0.0 and prints NaN.
      println("高可信度测试label准确率为",test_correct_count.value/test_all_count.value.toDouble)
      println("完整测试label数量大小为",all_count.value)
      println("完整测试label准确数量为",correct_count.value)
      println("完整测试label准确率为",correct_count.value/all_count.value.toDouble)
    }
    label_all.leftOuterJoin(test)
      .map(x => {
        // 测试集中存在的节点使用测试集的label向量
        val pid = x._1
        var res = x._2._1
        x._2._2 match {
          case Some(value) => {
            res = value
          }
          case None => Unit
        }
        (pid, res)
      })
      .map(x => {
        val pid = x._1
        val label = argmax(x._2)
        val prob = x._2.valueAt(label)
        // The output is tab-separated: id, label index, that label's probability, then the first
        // two components. For example, (0.3, 0.7) gives label 1, probability 0.7 and "0.3,0.7".
        pid + "\t" + label + "\t" + prob + "\t" + x._2(0) + "," + x._2(1)
      }).saveAsTextFile(output)
  }
}
