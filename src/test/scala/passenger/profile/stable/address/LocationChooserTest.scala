package passenger.profile.stable.address

import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.junit.Assert.assertEquals
import org.junit.Test

class LocationChooserTest {

  /** Scores a cluster by a function of its features. */
  private class FeatureModel(score: List[Double] => Double) extends Model {
    def init(): Unit = {}
    def predict(feature: List[Double]): Double = score(feature)
    def train(training: RDD[List[Double]]): Unit = {}
    def evaluate(test: RDD[List[Double]]): String = ""
    def save(sc: SparkContext, dir: String): Unit = {}
    def load(sc: SparkContext, dir: String): Unit = {}
  }

  private def place(n: Int, lng: Double): Array[PassengerLocationRecord] =
    Array.fill(n)(PassengerLocationRecord("1", lng, 39.9, "", "2016-09-19 22:30:00", RecordSourceType.passengerActive, PositionType.none))

  @Test
  def residenceIsTheRunnerUpEvenWhenTheDensestClusterScoresHighest(): Unit = {
    // Three places 8.5 km apart with 3, 2 and 1 records: the home model scores the density, the
    // company model its negative, so home is the densest, company the sparsest, both runners-up the middle one.
    val locations = place(3, 116.3) ++ place(2, 116.4) ++ place(1, 116.5)
    val (home, company, residence) = LocationChooser.chooseHomeCompanyResidence(locations,
      new FeatureModel(_.head), new FeatureModel(-_.head))
    assertEquals(List(116.3, 116.5, 116.4), List(home.lng, company.lng, residence.lng))
    assertEquals(1.0, residence.confidence, 1e-9)
  }
}
