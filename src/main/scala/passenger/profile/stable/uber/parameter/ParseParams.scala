/*
 * Builds, but does not run, a scopt parser that turns command-line flags into a Params value. Each
 * flag takes a string, and its action copies the current Params with one field replaced, so flags
 * left out keep the values from the initial Params handed to parse.
 */
package passenger.profile.stable.uber.parameter

import scopt.OptionParser

class ParseParams {
  def parseParams() = {
    val parser = new OptionParser[Params]("Passenger") {
      head("Uber passenger classifier")
      opt[String]("action")
        .text(s"input action of work")
        .action((x, c) => c.copy(action = x))
      opt[String]("vdate")
        .text(s"input date of work")
        .action((x, c) => c.copy(vdate = x))
      opt[String]("fields_list")
        .text(s"input fields list of work")
        .action((x, c) => c.copy(fieldsList = x))
      // The flag name and the field differ here: --features_path fills dataPath.
      opt[String]("features_path")
        .text(s"input data path of work ")
        .action((x, c) => c.copy(dataPath = x))
      opt[String]("libsvm_path")
        .text(s"input libsvm path of work ")
        .action((x, c) => c.copy(libsvmPath = x))
      opt[String]("testset_path")
        .text(s"input testset path of work ")
        .action((x, c) => c.copy(testSetPath = x))
      opt[String]("train_path")
        .text(s"input training path of work ")
        .action((x, c) => c.copy(trainPath = x))
      opt[String]("sample_rate")
        .text(s"input sampling rate  of work ")
        .action((x, c) => c.copy(sampleRate = x))
      opt[String]("model_path")
        .text(s"input model path of work ")
        .action((x, c) => c.copy(modelPath = x))
      opt[String]("predict_path")
        .text(s"input predict data path of work ")
        .action((x, c) => c.copy(predictPath = x))
      opt[String]("result_path")
        .text(s"input result path of work ")
        .action((x, c) => c.copy(resultPath = x))
    }
    // The parser is returned unrun, and parse(args, initial) on it yields None when scopt rejects
    // the arguments.
    parser
  }

}
