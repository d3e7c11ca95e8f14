/*
 * Mutable order record whose String fields all start as empty strings.
 */
package order.profile.need_order.bean

class OrderUniqBean {

  var pid: String = ""
  var orderid: String = ""
  var status: String = ""
  var lng: String = ""
  var lat: String = ""
  var setuptime: String = ""
  var needOrderid: String = ""

  /**
   * Text form holds only orderid and needOrderid, joined by a tab.
   */
  override def toString(): String = {
    List(orderid
      , needOrderid).mkString("\t")
  }

}
