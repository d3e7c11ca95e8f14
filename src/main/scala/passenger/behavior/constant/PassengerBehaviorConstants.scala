package passenger.behavior.constant

object PassengerBehaviorConstants {
  /************************************ Application setting *********************************************/
  val APP_NAME_BASE: String = "Passenger base"
  val APP_NAME_BEHAVIOR = "Passenger behavior"

  // running mode: new or history data
  val CONF_NAME_RUN_MODE = "run_mode"
  val CONF_VALUE_RUN_MODE_NEW = "new"
  val CONF_VALUE_RUN_MODE_HISTORY = "history"

  // re_run job flag
  val CONF_NAME_RERUN_JOB_FLAG = "rerun_job_flag"

  // path of configure files
  val CONF_NAME_FAMOUS_AREA_FILE = "famous_area_file"
  val CONF_NAME_FAMOUS_AREA_ROUGH_FILE = "famous_area_rough_file"
  val CONFIGURE_FILE_PATH = "conf/passenger_behavior_config"

  // output hdfs path
  val CONF_NAME_OUTPUT_HDFS_DIR = "output_hdfs_dir"
  val CONF_NAME_EDU_IP_RANGES_FILE = "edu_ip_ranges_file"

  // hdfs address & path
  val HDFS_ADDRESS_HEAD_PARD = "hdfs://hdfs-cluster.example"

  /***********************************  Database setting ************************************************/

  // spark read sql file names
  val CONF_NAME_SQL_FILE_NAME_BASE_PID = "sql_file_name_base_pid"
  val CONF_NAME_SQL_FILE_NAME_BASE_FEATURES = "sql_file_name_base_features"
  val CONF_NAME_SQL_FILE_NAME_HOME_COMPANY_RESIDENCE = "sql_file_name_home_company_residence"
  val CONF_NAME_SQL_FILE_NAME_HOME_COMPANY_RESIDENCE_DEETAIL = "sql_file_name_home_company_residence_detail"
  val CONF_NAME_SQL_FILE_NAME_PAY_PREFER = "sql_file_name_pay_prefer"
  val CONF_NAME_SQL_FILE_NAME_JIFEN_MALL = "sql_file_name_jifen_mall"
  val CONF_NAME_SQL_FILE_NAME_COMMENT = "sql_file_name_comment"
  val CONF_NAME_SQL_FILE_NAME_INVOICE = "sql_file_name_invoice"
  val CONF_NAME_SQL_FILE_NAME_TS = "sql_file_name_ts"
  val CONF_NAME_SQL_FILE_NAME_BEATLES_PASSENGER_TAG = "sql_file_name_beatles_tag"
  val CONF_NAME_SQL_FILE_NAME_PASSENGER_CALL_PLATFORM = "sql_file_name_passenger_call_platform"
  val CONF_NAME_SQL_FILE_NAME_POI_DISTANCE = "sql_file_name_poi_distance"
  val CONF_NAME_SQL_FILE_NAME_PASSENGER_IP = "sql_file_name_passenger_ip"
  val CONF_NAME_SQL_FILE_NAME_PRODUCT_LINE = "sql_file_name_product_line"
  val CONF_NAME_SQL_FILE_NAME_PASSENGER_IN_TAXI = "sql_file_name_passenger_in_taxi"
  val CONF_NAME_SQL_FILE_NAME_PASSENGER_IN_FAST = "sql_file_name_passenger_in_fast"
  val CONF_NAME_SQL_FILE_NAME_PASSENGER_IN_GULF = "sql_file_name_passenger_in_gulf"
  val CONF_NAME_SQL_FILE_NAME_PASSENGER_IN_BEAT = "sql_file_name_passenger_in_beat"
  val CONF_NAME_SQL_FILE_PASSENGER_WEEKLY_LOCATION = "sql_file_name_passenger_weekly_location"
  val CONF_NAME_SQL_FILE_PASSENGER_APP = "sql_file_name_passenger_app"

  val CONF_NAME_SQL_FILE_NAME_HISTORY_APP = "sql_file_name_app"
  val CONF_NAME_SQL_FILE_NAME_LOCATION = "sql_file_name_location"

  //common constants
  val EIGHT_EMPTY_STRING = "\\N\t\\N\t\\N\t\\N\t\\N\t\\N\t\\N\t\\N"

  val HIVE_MAP_K_V_SPLIT_CHAR = "\u0003" //hive中map的kv分隔符
  val HIVE_COLLECTION_SPLIT_CHAR = "\u0004" //hive中map/list类型的分隔符
  val SPLIT_CHAR = "\u0002"
  val PARTITION_NUMS = "partition_nums" //设置分区数量的参数名
  val PARTITION_NUMS_RESULT = "partition_nums_result"
  val IS_DEBUG_NAME = "is_debug"

  // Util constants
  val DAYS_PER_WEEK = 7
}
