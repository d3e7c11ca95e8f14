package passenger.profile.stable.age_ensemble

/**
  *
  * @param workDir       working directory
  * @param inputApps     input apps data dir
  * @param inputLabels   preprocess labels data dir
  * @param inputConsume  input feature consume data dir
  * @param inputPassenger input feature passengers data dir
  * @param inputSEMI     input feature SEMI data dir
  * @param insPath       instances path
  * @param labeledIns    labeled yidun instances data dir
  * @param output        output data dir
  * @param nPartitions   partition number for lbfgs
  * @param maxIters      max iterations for fm
  * @param lbfgsMaxIters max iterations for lbfgs
  * @param lbfgsTol      tolerance for lbfgs
  * @param skipLevel     skip level
  */
case class AgeParams(workDir: String = null,
                     inputApps: String = null,
                     inputLabels: String = null,
                     inputLabelsObj: String = null,
                     rawLabels: String = null,
                     testLabels: String = null,
                     inputPOI: String = null,
                     inputConsume: String = null,
                     inputPassenger: String = null,
                     inputSEMI: String = null,
                     insPath: String = null,
                     labeledIns: String = null,
                     output: String = null,
                     nLabels: Int = 5,
                     nSampling: Int = 3,
                     samplePct: Double = 0.3,
                     nPartitions: Int = 500,
                     maxIters: Int = 20,
                     lbfgsMaxIters: Int = 100,
                     lbfgsTol: Double = 1e-2,
                     includeIntercept: Boolean = true,
                     skipLevel: Int = 0)
