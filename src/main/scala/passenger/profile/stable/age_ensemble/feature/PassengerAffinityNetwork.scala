/*
 * Builds a weighted passenger graph for age label propagation and saves it as an object file.
 * getNetworkStructure reads companion pairs and feature units from Hive through DataPreProcessSemi
 * and FeatureProcessor, and turns phone pairs into pid edges. It encodes each passenger's frequent
 * features as a sparse vector, then adds the dot product of both endpoints' vectors to each edge
 * weight. The companion object's main parses Params, and run creates the SparkContext, builds the
 * graph and writes it to params.affinityNetwork.
 */
package passenger.profile.stable.age_ensemble.feature

import breeze.linalg.{DenseVector => BDV, SparseVector => BSV, Vector => BV}
import log.SimpleLogger
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.mllib.linalg.{Vector, Vectors}
import org.apache.spark.rdd.RDD
import org.apache.spark.rdd.RDD._
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}
import passenger.profile.stable.age_ensemble.AgeLabelPropagation.Params
import passenger.profile.stable.age_ensemble.{AgeLabelPropagation, AgeParams}

/**
 * Holds the SparkContext and parameters; getNetworkStructure is its only method and runs every
 * step in order.
 */
class PassengerAffinityNetwork(sc: SparkContext, lpParams: Params) {

  def getNetworkStructure: RDD[(Long, Long, Double)] = {
    val hiveContext = new HiveContext(sc)
    // companion_data: (phone1, phone2, freq)
    val couponAffinity = DataPreProcessSemi.getCouponFriendshipData(hiveContext, lpParams)
    // passenger_pid_map: (phone, pid)
    val passengerPidMap = DataPreProcessSemi.getPassengerIdMap(hiveContext, lpParams)

    // affinity: (pid1, pid2, freq)
    var affinity: RDD[(Long, Long, Double)] = DataPreProcessSemi.phone2Pid(couponAffinity, passengerPidMap)
    // The fixed path is removed first, as saveAsObjectFile fails on a path that a run left.
    FileSystem.get(sc.hadoopConfiguration).delete(new Path("/user/rd/dm/jdoe/age/affinity_tmp"), true)
    affinity.coalesce(lpParams.nPartitions).saveAsObjectFile("/user/rd/dm/jdoe/age/affinity_tmp")

    /*
    Add weighted app labels to the affinity graph
     */

    // features_data: (pid, Array[FeatureUnit])
    val ageParams = new AgeParams(inputApps = lpParams.inputApps, inputPassenger = lpParams.passengerInfo)
    val featuresData: RDD[(Long, Array[FeatureUnit])] = FeatureProcessor.readAppsFeaturesFromHive(hiveContext, ageParams)
    SimpleLogger.info(s"Got featuresData: ${featuresData.count}")
    featuresData.take(5).foreach(println)

    // A name is counted once per unit, so repeats within one passenger also count. Names with 500
    // or more units are kept and numbered 0 to n-1 in collect order, which gives each name its
    // vector index.
    val featuresList: Map[String, Int] = featuresData
      .flatMap{case(pid, featureArray) => featureArray.map(feature => (feature.feature_name, 1))}
      .reduceByKey(_ + _)
      .filter{case(featureName, count) => count >= 500}
      .map{case(featureName, count) => featureName}
      .collect
      .zipWithIndex
      .toMap
    SimpleLogger.info(s"feature表大小为 ${featuresList.size}")

    // labeled_points: (Long, (Boolean, Double, Vector))
    val labeledPoints0: RDD[(Long, (Boolean, Double, Vector))] = featuresData.map {
      case(pid, units) => {
        //Map[Int, Double]
        var sparseMap: Map[Int, Double] = Map()
        // Names not in featuresList are dropped. If a passenger has two units with the same name,
        // the later weight replaces the earlier one.
        units.foreach{ feature =>
          if(featuresList.contains(feature.feature_name)) sparseMap += (featuresList(feature.feature_name) -> feature.weight)
        }
        (pid, (false, 0.0, Vectors.sparse(featuresList.size, sparseMap.toIndexedSeq)))
      }
    }
    SimpleLogger.info(s"Got labeledPoints: ${labeledPoints0.count}")
    labeledPoints0.take(2).foreach(println)
    // The vectors are written and read back, so later joins read the saved file instead of
    // recomputing the Hive read and mapping.
    FileSystem.get(sc.hadoopConfiguration).delete(new Path("/user/rd/dm/jdoe/age/networkFeatures"), true)
    labeledPoints0.coalesce(lpParams.nPartitions).saveAsObjectFile("/user/rd/dm/jdoe/age/networkFeatures")
    var labeledPoints: RDD[(Long, (Boolean, Double, Vector))] = sc.objectFile("/user/rd/dm/jdoe/age/networkFeatures")
    SimpleLogger.info(s"Got labeledPoints: ${labeledPoints.count}")

    val pids: RDD[Long] = affinity.flatMap{ case(pid1, pid2, weight) => Array(pid1, pid2) }.distinct()
    SimpleLogger.info(s"No. distinctive pids: ${pids.count}")
    // Joining with the distinct edge endpoints keeps only passengers on some edge; an endpoint
    // with no vector just gets no entry.
    labeledPoints = labeledPoints.join(pids.map(pid => (pid, 1))).map{case(pid, (point, i)) => (pid, point)}.cache()
    SimpleLogger.info(s"Got labeledPoints: ${labeledPoints.count}")

    val affinityTmp: RDD[(Long, (Long, Double))] = affinity.map{case(pid1, pid2, weight) =>
      (pid1, (pid2, weight))
    }.cache()
    SimpleLogger.info(s"Got affinityTmp: ${affinityTmp.count}")
    // The first left join adds pid1's vector as an Option and re-keys each edge by pid2 for the
    // second join.
    val affinityTmp2: RDD[(Long, (Long, Double, Option[(Boolean, Double, Vector)]))] = affinityTmp.leftOuterJoin(labeledPoints).map{
      case(pid1, ((pid2, weight), features)) => (pid2, (pid1, weight, features))
    }
    SimpleLogger.info(s"Got affinityTmp2: ${affinityTmp2.count}")
    // The new weight is the dot product plus the original weight only when both endpoints have
    // vectors; otherwise the original weight is kept. For example, if both have 0.5 and 2.0 at
    // index 3 and the weight is 3.0, the result is 1.0 + 3.0 = 4.0.
    affinity = affinityTmp2.coalesce(lpParams.nPartitions * 4).leftOuterJoin(labeledPoints.coalesce(lpParams.nPartitions * 4)).map{
      case(pid2, ((pid1, weight, features1), features2)) => (features1, features2) match {
        case (Some(a), Some(b)) => (pid1, pid2, PassengerAffinityNetwork.toBreeze(a._3).dot(PassengerAffinityNetwork.toBreeze(b._3)) + weight)
        case _ => (pid1, pid2, weight)
      }
    }.cache()
    SimpleLogger.info(s"Got affinity: ${affinity.count}")
    affinity.take(10).foreach(println)

    // Counts edges whose final weight is not exactly 1.0.
    val numProperEdges: Long = affinity.filter(_._3 != 1.0).count
    SimpleLogger.info(s"Num of featured edges: ${numProperEdges}")

    affinity
  }

}

object PassengerAffinityNetwork {

  /**
   * Wraps the mllib vector's arrays in the matching Breeze type so that BV.dot can be used.
   */
  def toBreeze(v: Vector): BV[Double] = v match {
    case org.apache.spark.mllib.linalg.DenseVector(values) => new BDV[Double](values)
    case org.apache.spark.mllib.linalg.SparseVector(size, indices, values) =>
      new BSV[Double](indices, values, size)
  }

  /**
   * Does the reverse of toBreeze, passing the Breeze index and data arrays to the mllib
   * SparseVector.
   */
  def toSpark(v: BV[Double]): Vector = v match {
    case dv: BDV[Double] => new org.apache.spark.mllib.linalg.DenseVector(dv.toArray)
    case sv: BSV[Double] => new org.apache.spark.mllib.linalg.SparseVector(sv.length, sv.index, sv.data)
  }

  def run(params: Params): Unit = {
    val conf = new SparkConf().setAppName("Age Classification")
    val sc   = new SparkContext(conf)
    // The level is set after the SparkContext is created, so only later log output is cut to
    // ERROR.
    Logger.getRootLogger.setLevel(Level.ERROR)

    val affinityNetwork = new PassengerAffinityNetwork(sc, params)
    val affinity = affinityNetwork.getNetworkStructure

    affinity.coalesce(params.nPartitions).saveAsObjectFile(params.affinityNetwork)
    SimpleLogger.info(s"Saved affinity network to ${params.affinityNetwork}")
  }

  def main(args: Array[String]) {
    val defaultParams = Params()
    val parser = AgeLabelPropagation.getParamsParser
    // If the arguments cannot be parsed, nothing runs and the process exits with status 1.
    parser.parse(args, defaultParams).map { params =>
      run(params)
    }.getOrElse {
      sys.exit(1)
    }
  }
}
