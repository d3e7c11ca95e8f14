package passenger.profile.stable.age_ensemble.feature

class FeatureUnit(var feature_name: String, var feature_weight: Double) extends Serializable {

//need to change all feature_name to name, feature_weight to weight
  var name = feature_name
  var weight = feature_weight
}
