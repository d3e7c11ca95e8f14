/*
 * Holds fixed constants in one singleton object: the app name, config key names, action codes, a
 * default threshold and a relative configure file path.
 */
package passenger.profile.passenger_buy_car

object PassengerBuyCarClassifierConstants {

  val APP_NAME: String = "Find a car-buying intentions of the crowd"
  /**
   * The unknown marker is the literal "xxx", so any comparison against it must use this exact
   * three-letter string.
   */
  val UNKONWN_STR_VALUE: String = "xxx"
  val MODEL_WEIGHTS_OUTPUT_PATH: String = ""
  val MODEL_EVALUATION_OUTPUT_PATH: String = ""
  /**
   * The default threshold is 0.5, the midpoint of the range from 0 to 1.
   */
  val DEFAULT_THREASHOLD: Double = 0.5


  // action值定义:
  val WORK_ACTION_TRAIN = "train"
  val WORK_ACTION_PREDICT = "predict"


  /**
   * Each of ONE to FOUR holds the integer its name spells.
   */
  val ONE: Int = 1;
  val TWO: Int = 2;
  val THREE: Int = 3;
  val FOUR: Int = 4;

  // config key names
  val CONF_NAME_THREE_MONTH_AGO_DATE: String = "three_month_ago_date"
  val CONF_NAME_SIX_MONTH_AGO_DATE: String = "six_month_ago_date"
  val CONF_NAME_TWO_DAYS_AGO_DATE: String = "two_days_ago_date"
  /**
   * These keys spell exactly the Params field names three_month_ago_date, six_month_ago_date,
   * two_days_ago_date and vdate.
   */
  val CONF_NAME_VDATE: String = "vdate"
  val CONF_NAME_RATE: String = "rate"
  val CONF_NAME_ORIGIN_DATA_PATH: String = "origin_data_path"
  val CONF_NAME_DS_PATH: String = "ds_path"
  val CONF_NAME_TRAIN_DS_PATH: String = "train_ds_path"
  val CONF_NAME_MODEL_PATH: String = "model_path"
  val CONF_NAME_PREDICT_PATH: String = "predict_path"
  val CONF_NAME_ITERRATIONS: String = "iterations"
  /**
   * The key is spelled "threashold", so a config entry spelled "threshold" would not match it.
   */
  val CONF_NAME_THREASHOLD: String = "threashold"
  val CONF_ACTION_1: String = "1"
  val CONF_ACTION_2: String = "2"
  val CONF_ACTION_3: String = "3"
  /**
   * "23" is a separate string code, so an equality check against "2" or "3" does not match it.
   */
  val CONF_ACTION_23: String = "23"
  val CONF_MODEL_EVALUATION_LOCAL_FILE_NAME: String = "model_evaluation_local_file_name"
  val CONF_MODEL_WEIGHTS_LOCAL_FILE_NAME: String = "model_weights_local_file_name"

  // configure file
  val CONFIGURE_FILE_PATH: String = "conf/passenger_buy_car_config"

  val CONF_NAME_CONFIGURE_SQL_FILE_PATH: String = "sql_file_path"
}
