package driver.profile.stable.address

/**
  * 将司机点位数据以及其稳定驻点组成一个类
  *
  * @param did          司机ID
  * @param time         时间
  * @param lng_param    经度
  * @param lat_param    纬度
  * @param state_param  状态
  * @param count_param  订单量
  */
class dloc(var did: String, var time: String, var lng_param: String, var lat_param: String, var state_param: String, var count_param: Int) extends Serializable {
  /**
   * These copies are taken once at construction, so later reassigning did or the other constructor
   * fields leaves them unchanged.
   */
  var driver_id: String = did
  var loc_time: String = time
  var lng: String = lng_param
  var lat: String = lat_param
  var state: String = state_param
  var count: Int = count_param
}
