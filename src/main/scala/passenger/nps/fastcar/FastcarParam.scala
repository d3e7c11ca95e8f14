/*
 * Immutable settings holder: input and output paths, two day counts and an order-query SQL string;
 * any field left out stays null or zero.
 */
package passenger.nps.fastcar

case class FastcarParam(
                         val input_path: String = null,
                         val output_path: String = null,
                         val retention_days: Int = 0, // 留存天数
                         val extra_days: Int = 0, // 除了留存天数(retention_days)之外，还要取的天数
                         val order_info_sql: String = null
                       )
