package passenger.behavior.bean

import passenger.behavior.constant.PassengerBehaviorConstants
import passenger.behavior.interfaces.JobWithFunctions._

trait HiveMapGenerator extends Product{
  // Joins every declared field of the implementing class that has a value as a key/value pair
  def formatHive: String = {
    // Pair order follows getDeclaredFields, which is unspecified; case class fields are private,
    // hence setAccessible. Null, blank or \N fields give no pair.
    this.getClass.getDeclaredFields.map(field => {
      field.setAccessible(true)
      buildKeyValueStr(field.getName, field.get(this))
    }).filter(_.nonEmpty).mkString(PassengerBehaviorConstants.HIVE_COLLECTION_SPLIT_CHAR)
  }
}
