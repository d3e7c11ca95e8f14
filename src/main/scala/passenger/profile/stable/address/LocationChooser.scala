package passenger.profile.stable.address

/**
  * Choose stable address with trained model
  */
object LocationChooser {
  /**
    * Choose the location with location records and model
    *
    * @param locations passenger locations
    * @param model     model
    * @return chosen address
    */
  def choose(locations: Array[PassengerLocationRecord], model: Model): ModelResult = {
    val clusters = LocationCluster.clusterPassengerLocation(locations)
    val total = locations.length

    val predictions = clusters.map(cluster => {
      // Features are scaled against the count of all records, not the cluster's own size.
      val feature = LocationCluster.collectClusterFeature(cluster, total)
      val prediction = model.predict(feature)
      (cluster.center, prediction)
    })

    // maxBy throws on an empty cluster array and returns the first cluster among equal top scores.
    val (center, prediction) = predictions.maxBy(_._2)
    ModelResult(center.data.pid, center.data.lng, center.data.lat, center.data.poi, prediction)
  }

  /**
    * choose home, company, other results
    *
    * @param locations   passenger locations
    * @param modelHome   home model
    * @param modeCompany company model
    * @return home, company, other results
    */
  def chooseHomeCompanyResidence(locations: Array[PassengerLocationRecord], modelHome: Model, modeCompany: Model): (ModelResult, ModelResult, ModelResult) = {
    val clusters = LocationCluster.clusterPassengerLocation(locations)
    val total = locations.length

    val predictions = clusters.map(cluster => {
      val feature = LocationCluster.collectClusterFeature(cluster, total)
      val predictionHome = modelHome.predict(feature)
      val predictionCompany = modeCompany.predict(feature)
      (ModelResult(cluster.center.data.pid, cluster.center.data.lng, cluster.center.data.lat, cluster.center.data.poi, predictionHome),
        ModelResult(cluster.center.data.pid, cluster.center.data.lng, cluster.center.data.lat, cluster.center.data.poi, predictionCompany))
    })

    // The best starts at the first cluster and the runner-up below any score, so predictions(0)
    // throws when no clusters are formed, and a single cluster leaves the runner-up at MinValue.
    var (maxHome, secondHome, maxCompany, secondCompany) = (predictions(0)._1, predictions(0)._1.copy(confidence = Double.MinValue), predictions(0)._2, predictions(0)._2.copy(confidence = Double.MinValue))

    predictions.tail.foreach(prediction => {
      // Strict comparison keeps the earlier cluster on equal confidence.
      if (prediction._1.confidence > maxHome.confidence) {
        secondHome = maxHome
        maxHome = prediction._1
      } else if (prediction._1.confidence > secondHome.confidence) {
        secondHome = prediction._1
      }

      if (prediction._2.confidence > maxCompany.confidence) {
        secondCompany = maxCompany
        maxCompany = prediction._2
      } else if (prediction._2.confidence > secondCompany.confidence) {
        secondCompany = prediction._2
      }
    })

    // Residence is whichever runner-up scored higher, from either the home or the company model,
    // so it may share a cluster with the other model's best.
    val residence = if (secondHome.confidence > secondCompany.confidence) secondHome else secondCompany
    (maxHome, maxCompany, residence)
  }

  /**
    * Choose the location with location records and model
    *
    * @param locations passenger locations
    * @param model     model
    * @param n         top N results will be collected
    * @return chosen address
    */
  def chooseByPrediction(locations: Array[PassengerLocationRecord], model: Model, n: Int): Array[ModelResult] = {
    val clusters = LocationCluster.clusterPassengerLocation(locations)
    val total = locations.length

    val predictions = clusters.map(cluster => {
      val feature = LocationCluster.collectClusterFeature(cluster, total)
      val prediction = model.predict(feature)
      (cluster.center, prediction)
    }).sortWith(_._2 > _._2).slice(0, n)

    predictions.map(x => {
      val (center, prediction) = x
      ModelResult(center.data.pid, center.data.lng, center.data.lat, center.data.poi, prediction)
    })
  }
}

case class ModelResult(pid: String, lng: Double, lat: Double, poi: String, confidence: Double) {
  /**
   * Output is tab-separated with lat before lng, unlike the field order.
   */
  override def toString: String = pid + "\t" + lat + "\t" + lng + "\t" + poi + "\t" + confidence
}
