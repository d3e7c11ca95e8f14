/*
 * Serializable holder of a feature's id, name and weight, mirrored into mutable id, name and
 * weight fields.
 */
package passenger.profile.stable.age.classify.model

/**
  * Description:特征类-特征id，特征名，特征权重
  * 
  */
case class FeatureUnit(var featureId: String,var featureName:String,var featureWeight:Double) extends Serializable{
  var id = featureId
  var name = featureName
  var weight = featureWeight
}
