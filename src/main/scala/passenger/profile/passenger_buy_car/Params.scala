package passenger.profile.passenger_buy_car

/**
  * 表使用的参数对象
  */
case class Params(
                   action: String = null,
                   three_month_ago_date: String = null,
                   six_month_ago_date: String = null,
                   two_days_ago_date: String = null,
                   vdate: String = null

                 )
