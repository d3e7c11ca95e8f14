/*
 * Holds one points-mall record as four string fields, each defaulting to the empty string.
 */
package passenger.behavior.bean

// 积分商城
class JifenMallBean(pPid: String = "", pTotalDBs: String = "",
                    pPoints: String = "", pProductCategoryName: String = "") {
  val pid = pPid
  val totalDBs = pTotalDBs
  val points = pPoints
  val productCategoryName = pProductCategoryName
}
