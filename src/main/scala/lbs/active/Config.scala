/*
 * Case-class holder for three string settings.
 */
package lbs.active

/**
 * Each field defaults to null, so any field left unset stays null.
 */
case class Config(
                   passengerActiveSql: String = null,
                   outPutDir: String = null,
                   passengerInfo: String = null
                 )
