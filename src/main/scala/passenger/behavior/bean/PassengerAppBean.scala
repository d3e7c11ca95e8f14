/*
 * Application row whose fields formatHive renders as key/value pairs.
 */
package passenger.behavior.bean

case class PassengerAppBean(id:String,name:String,intro:String) extends HiveMapGenerator {

}
