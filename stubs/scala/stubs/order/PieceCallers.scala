// Stand-in for the outside callers of two public pieces of the order area that no main of the
// project calls, so that stubs/spark-submit can start them:
// - stubs.order.LoadAllPOIs <geocoder file> <output>: BaseGPSPOI.loadAllPOIs on the file, saved as text.
// - stubs.order.RunLabelPropagation <edges> <labels> <train> <test> <maxIter> <minThreshold> <origin>
//   <output>: LabelPropagation.init and modelTrain. Edges are "id\tfriend\tsimilarity" lines, labels,
//   train and test "id\tv1,v2,..." lines, origin "v1,v2,..."; the labels are saved as such lines.
package stubs.order

import breeze.linalg.DenseVector
import lib.algorithm.LabelPropagation
import order.profile.travel_scene.BaseGPSPOI
import org.apache.spark.rdd.RDD
import org.apache.spark.{SparkConf, SparkContext}

object LoadAllPOIs {
  def main(args: Array[String]): Unit = {
    val sc = new SparkContext(new SparkConf().setAppName("loadAllPOIs"))
    try new BaseGPSPOI().loadAllPOIs(sc, args(0)).saveAsTextFile(args(1)) finally sc.stop()
  }
}

object RunLabelPropagation {
  def main(args: Array[String]): Unit = {
    val sc = new SparkContext(new SparkConf().setAppName("LabelPropagation"))
    try {
      def vector(text: String) = DenseVector(text.split(",").map(_.toDouble))
      def labels(path: String): RDD[(Long, DenseVector[Double])] = sc.textFile(path).map(_.split("\t"))
        .map(parts => (parts(0).toLong, vector(parts(1))))
      val edges = sc.textFile(args(0)).map(_.split("\t")).map(parts => (parts(0).toLong, (parts(1).toLong, parts(2).toDouble)))
      LabelPropagation.init(args(4).toInt, args(5).toDouble, vector(args(6)))
      LabelPropagation.modelTrain(sc, edges, labels(args(1)), labels(args(2)), labels(args(3)))
        .map { case (id, label) => id + "\t" + label.toArray.mkString(",") }.saveAsTextFile(args(7))
    } finally sc.stop()
  }
}
