/*
 * Holds one immutable record of nine string fields describing a trip: the endpoint ap values, then
 * origin and destination pairs for first-level POI category, home-district code and
 * administrative-district code. It mixes in HiveMapGenerator.
 */
package passenger.behavior.bean

/**
 * Being a case class, two beans with identical strings are equal and hash alike. All fields share
 * type String, so positional construction or matching with reordered arguments compiles yet puts
 * values in the wrong fields.
 */
case class PassengerWeeklyLocationBean(

                                        ap: String,

                                        sap: String,


                                        /**
                                         * 出行终点ap.
                                         */
                                        dap: String,

                                        /**
                                         * 始发地POI一级行业分类.
                                         */
                                        spcate: String,
                                        /**
                                         * 终点地POI一级行业分类.
                                         */
                                        dpcate: String,

                                        /**
                                         * 始发地家庭归属区县编码.
                                         */
                                        sfa: String,
                                        /**
                                         * 终点地居住地代表家庭归属区县编码.
                                         */
                                        dfa: String,

                                        /**
                                         * 始发地行政区编码.
                                         */
                                        spcut: String,

                                        /**
                                         * 终点地行政区编码.
                                         */
                                        dpcut: String
                                      ) extends HiveMapGenerator
