/*
 * Carries the program's settings as fourteen immutable strings, each defaulting to null, so any
 * field a run leaves unset must be checked before use.
 */
package passenger.profile.stable.address

/**
 * As a case class it can be built with named arguments or copied with single fields changed.
 */
case class Config(
    gulfStreamOrderSql: String = null,
    taxiOrderSql: String = null,
    passengerActiveSql: String = null,
    passengerAddrFilled: String = null,
    passengerAddrFilledPast: String = null,
    passengerAddrFilledSql: String = null,
    outPutDir: String = null,
    passengerInfo: String = null,
    prefeeShowSql: String = null,
    passengerInfoSampleHome: String = null,
    passengerInfoSampleCompany: String = null,
    modelDir: String = null,
    coordinateDictionarySql: String = null,
    areaDictSql: String = null)
