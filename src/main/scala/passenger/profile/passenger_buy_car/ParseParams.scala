/*
 * Builds a scopt command-line parser that fills a Params value by copying each recognised option
 * string into its matching field; only action is required, so other fields stay null when their
 * option is absent.
 */
package passenger.profile.passenger_buy_car

import scopt.OptionParser

/**
  * 参数解析
  */
class ParseParams {
  def parseParams(): OptionParser[Params] ={
    val parser = new OptionParser[Params]("Passenger"){
      head("Find a car-buying intentions of the crowd")
      // Marked required, so parsing reports an error when --action is missing.
      opt[String]("action") required() text("input action of work ") action {
        (x, c) => c.copy(action = x)
      }
      opt[String]("three_month_ago_date") text ("input predate of work ") action {
        (x, c) => c.copy(three_month_ago_date = x)
      }
      opt[String]("six_month_ago_date") text ("input six_month_ago_date of work ") action {
        (x, c) => c.copy(six_month_ago_date = x)
      }
      opt[String]("two_days_ago_date") text ("input two_days_ago_date of work ") action {
        (x, c) => c.copy(two_days_ago_date = x)
      }
      opt[String]("vdate") text ("input date of work ") action {
        (x, c) => c.copy(vdate = x)
      }
    }
    // The parser is returned without parsing anything.
    parser
  }
}
