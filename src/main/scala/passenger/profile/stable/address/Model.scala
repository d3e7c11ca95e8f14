/*
 * Trainable model over numeric feature lists: trains and evaluates on RDDs, predicts one value per
 * list, and saves or loads through a directory.
 */
package passenger.profile.stable.address
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD

trait Model extends Serializable {
  def init():Unit
	def predict(feature:List[Double]):Double
	def train(training:RDD[List[Double]]):Unit
  def evaluate(test:RDD[List[Double]]):String
  def save(sc:SparkContext, dir:String):Unit
  def load(sc:SparkContext, dir:String):Unit
}
