/*
 * Groups eleven string settings, among them several paths and sampleRate, in one immutable value;
 * every field defaults to null, so a caller must check any field it reads before use.
 */
package passenger.profile.stable.uber.parameter

case class Params(
                   action: String = null,
                   vdate: String = null,
                   fieldsList: String = null,
                   dataPath: String = null,
                   libsvmPath: String = null,
                   testSetPath: String = null,
                   trainPath: String = null,
                   sampleRate: String = null,
                   modelPath: String = null,
                   predictPath: String = null,
                   resultPath: String = null
                 )
