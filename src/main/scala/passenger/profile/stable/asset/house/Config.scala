/*
 * Case class holding four string settings; any field not passed at construction stays null.
 */
package passenger.profile.stable.asset.house

case class Config(passengerAddressInfoSql: String = null,
                  houseInfoDir: String = null,
                  searchedHouseInfo: String = null,
                  outputDir: String = null) {

}
