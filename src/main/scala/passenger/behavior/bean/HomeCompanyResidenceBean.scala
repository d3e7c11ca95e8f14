/*
 * Fixed-field row that HiveMapGenerator.formatHive renders as key/value pairs named after the
 * fields, so renaming a field changes its output key.
 */
package passenger.behavior.bean

case class HomeCompanyResidenceBean(hll:String
                                    ,hn:String
                                    ,hc:String
                                    ,cll:String
                                    ,cn:String
                                    ,cc:String
                                    ,rll:String
                                    ,rn:String
                                    ,rc:String
                                   ) extends HiveMapGenerator {

}
