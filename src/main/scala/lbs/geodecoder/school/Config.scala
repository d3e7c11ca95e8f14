/*
 * Immutable case-class settings holding two path strings, each null unless given.
 */
package lbs.geodecoder.school

case class Config(
                   geoDecoderInfoPath: String = null ,
                   outputPath:String=null
                 )
