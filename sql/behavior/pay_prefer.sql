select pid,
  concat_ws('\002', collect_list(case when product = 'taxi' then pay_type end)) as taxi_pay_types,
  concat_ws('\002', collect_list(case when product = 'gulf' then pay_type end)) as gulf_pay_types,
  concat_ws('\002', collect_list(case when product = 'fast' then pay_type end)) as fast_pay_types,
  concat_ws('\002', collect_list(case when product = 'beatles' then pay_type end)) as beatles_pay_types,
  concat_ws('\002', collect_list(case when pay_type like '%20$s' then product end)) as weixin_products,
  concat_ws('\002', collect_list(case when pay_type like '%21$s' then product end)) as alipay_products
from dm.behavior_order
where dt >= '%22$s' and dt <= '%23$s'
group by pid
