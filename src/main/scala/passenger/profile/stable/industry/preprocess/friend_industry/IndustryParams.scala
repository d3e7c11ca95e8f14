/*
 * Bundles job settings: path and query strings default to null when unset, minThreshold to 0.001
 * and maxIterations to 10.
 */
package passenger.profile.stable.industry.preprocess.friend_industry

case class IndustryParams(
    passengerInfo: String = null,
    output_high_confident_path: String = null,
    friend_relation:String = null,
    label_sql:String = null,
    test_sql:String = null,
    output:String = null,
    minThreshold: Double = 0.001,
    maxIterations: Int = 10
  )
