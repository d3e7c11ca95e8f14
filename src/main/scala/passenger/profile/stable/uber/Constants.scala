/*
 * Shared string settings for classes that extend this trait: field, app-list and feature
 * separators, Hive's null marker, the model's missing-value text and the label values.
 */
package passenger.profile.stable.uber

trait Constants {

  val APP_NAME = "Uber Passenger Classifier"

  val FIELDS_SPLIT_CHAR : String = "\t"

  val APPS_SPLIT_CHAR : String = 4.toChar.toString

  val HIVE_NULL_STR : String = "\\N"

  val MODEL_MISSING_VALUE : String = "-999"

  val FIELDIDX_VALUE_SPLIT_CHAR : String = ":"

  val FEATURE_SPLIT_CHAR : String = " "

  val LABEL_POSITIVE_VALUE : String = "1"

  val LABEL_NEGATIVE_VALUE : String = "0"

  val APP_FEATURE_NUM_FILENAME : String = "./data/feature_num"
}
