/*
 * Holds the optional output path, time range and file names for the passenger IP job, each
 * defaulting to null.
 */
package passenger.profile.behavior.ip

case class PassengerIpParams(
                              outputHDFSPath: String = null,
                              startTime: String = null,
                              endTime: String = null,
                              passengerIpSqlFileName: String = null,
                              eduIpFileName: String = null
                            )
