/*
 * Immutable settings holder like FastcarParam, but without an input path and with one more SQL
 * string, sel_pid_info_sql.
 */
package passenger.nps.fastcar

/**
 * Any argument left out keeps its default: strings stay null and both day counts stay zero.
 */
case class GlobalFastcarParam(
                               val output_path: String = null,
                               val retention_days: Int = 0, // 留存天数
                               val extra_days: Int = 0, // 除了留存天数(retention_days)之外，还要取的天数
                               val order_info_sql: String = null,
                               val sel_pid_info_sql: String = null
                             )
