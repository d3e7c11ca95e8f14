/*
 * Carries an output path, user-info query and data date, each null unless supplied.
 */
package passenger.profile.stable.occupation.student

case class StudentParams(
    outputHDFSPath: String = null,
    userInfoSql: String = null,
    dataDate: String = null
  )
