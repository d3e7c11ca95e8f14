/*
 * Declares a single stage that turns one passenger address RDD into another.
 */
package passenger.profile.stable.address

import org.apache.spark.rdd.RDD

trait AddressPipeline extends Serializable {
  def process(rdd:RDD[PassengerAddress]) : RDD[PassengerAddress]
}
