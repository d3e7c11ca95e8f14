/*
 * Scores an address-prediction model against passengers' filled-in home or company addresses.
 * evaluateModel picks one location per passenger with LocationChooser and turns it into a (pid, 1
 * or 0, confidence) triple through a match function; accuracyWithThreshold then summarises those
 * triples. analysisModel instead clusters every location, scores each cluster with the model and
 * writes one tab-separated line per passenger. The match functions compare filled-in and predicted
 * coordinates with Util.sphereDistance against a fixed cutoff.
 */
package passenger.profile.stable.address

import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD

object Evaluation {
  // Share of matched samples among those whose confidence reaches the threshold, and how many samples that is
  def accuracyWithThreshold(rdd: RDD[(String, Int, Double)], threshold: Double)
  : (Double, Long) = {
    // Labels other than 0 and 1 are not counted. Example: three 1s and one 0 above the threshold
    // give (0.75, 4); if no sample passes, the result is (NaN, 0) because 0.0 / 0.0 is NaN.
    val res = rdd
      .filter(x => x._3 >= threshold)
      .map(x => x._2)
      .countByValue()
    (res.getOrElse(1, 0L).toDouble / (res.getOrElse(0, 0L).toDouble + res.getOrElse(1, 0L).toDouble),
      res.getOrElse(0, 0L) + res.getOrElse(1, 0L))
  }

  def evaluateModel(data: RDD[(String, (PassengerAddress, Array[PassengerLocationRecord]))], model: Model,
    matchFun: (PassengerAddress, ModelResult) => Boolean)
  : RDD[(String, Int, Double)] = {
    data.map({
      case (pid, (filledInfo, locations)) =>
        // Only the first Prediction.MaxClusteringLocationsNum locations are offered, one result is
        // requested, and its first element is used.
        val modelResult = LocationChooser.chooseByPrediction(
          locations.
            slice(0, Prediction.MaxClusteringLocationsNum),
          model, 1
        )(0)
        if (matchFun(filledInfo, modelResult))
          (pid, 1, modelResult.confidence)
        else
          (pid, 0, modelResult.confidence)
    })
  }

  def analysisModel(test: RDD[(String, (PassengerAddress, Array[PassengerLocationRecord]))], model: Model,
    canPredictMatch: (PassengerAddress, ModelResult) => Boolean)
  : RDD[String] = {
    test.map {
      case (pid, (filledInfo, locations)) =>
        val clusters = LocationCluster.clusterPassengerLocation(locations)
        val total = locations.length
        val predictions = clusters.map(cluster => {
          val feature = LocationCluster.collectClusterFeature(cluster, total)
          val prediction = model.predict(feature)
          (cluster.center, prediction)
        })
        // Clusters are ordered by descending model score so the output lists the best candidates
        // first.
        val sorted = predictions.sortWith(_._2 > _._2)
          .map({ case (center, prediction) =>
            "%.5f,%.5f,%.3f,%.3f".format(
              center.data.lng, center.data.lat,
              center.rho, prediction
            )
          })
        // This is the top-scoring cluster, the same one that heads the sorted list, and it alone
        // decides the label.
        val (center, prediction) = predictions.maxBy(_._2)
        val modelResult = ModelResult(
          center.data.pid, center.data.lng, center.data.lat,
          center.data.poi, prediction
        )

        val label = (if (canPredictMatch(filledInfo, modelResult)) 1 else 0).toString
        // Keeps at most three candidates, fewer when there are fewer clusters.
        val predictionData = sorted.slice(0, 3).mkString("\t")
        // Missing coordinates print as 0.00000 and missing names or POIs as \N.
        val filledHome = "%.5f,%.5f,%s,%s".format(
          filledInfo.homeLng.getOrElse(0.0), filledInfo.homeLat.getOrElse(0.0),
          filledInfo.homeName.getOrElse("\\N"), filledInfo.homePoi.getOrElse("\\N")
        )
        val filledCompany = "%.5f,%.5f,%s,%s".format(
          filledInfo.companyLng.getOrElse(0.0), filledInfo.companyLat.getOrElse(0.0),
          filledInfo.companyName.getOrElse("\\N"), filledInfo.companyPoi.getOrElse("\\N")
        )
        s"$label\t$pid\t$filledHome\t$filledCompany\t$predictionData"
    }
  }

  // ============================================================

  def predictMatchHome(distance: Double)
    (filledInfo: PassengerAddress, modelResult: ModelResult): Boolean = {
    (Util.sphereDistance(
      filledInfo.homeLng.getOrElse(0.0), filledInfo.homeLat.getOrElse(0.0),
      modelResult.lng, modelResult.lat
    ) < distance)
  }

  /**
   * A missing filled coordinate defaults to 0.0, and the test is strictly less than the cutoff.
   */
  def predictMatchCompany(distance: Double)
    (filledInfo: PassengerAddress, modelResult: ModelResult): Boolean = {
    (Util.sphereDistance(
      filledInfo.companyLng.getOrElse(0.0), filledInfo.companyLat.getOrElse(0.0),
      modelResult.lng, modelResult.lat
    ) < distance)
  }

  /**
   * Fixes the cutoff at 0.5, leaving the two-argument function that evaluateModel and
   * analysisModel expect.
   */
  def predictMatchHome500M: (PassengerAddress, ModelResult) => Boolean =
    predictMatchHome(0.5) _

  def predictMatchHome1KM: (PassengerAddress, ModelResult) => Boolean =
    predictMatchHome(1.0) _

  def predictMatchCompany500M: (PassengerAddress, ModelResult) => Boolean =
    predictMatchCompany(0.5) _

  def predictMatchCompany1KM: (PassengerAddress, ModelResult) => Boolean =
    predictMatchCompany(1.0) _

  private def getEvaluateData(sc: SparkContext, param: Config)
  : RDD[(String, (PassengerAddress, Array[PassengerLocationRecord]))] =
    SampleGenerator.generateRawData(sc, param)

}
