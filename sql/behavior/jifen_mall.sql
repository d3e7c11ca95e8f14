select pid,
  sum(case when action = 'exchange' then 1 else 0 end) as exchange_num,
  sum(case when action = 'exchange' then points else 0 end) as exchange_points,
  sum(case when action = 'pv' then 1 else 0 end) as pv_num,
  concat_ws('\004', collect_list(case when action = 'exchange' then category end)) as exchange_categories,
  concat_ws('\004', collect_list(case when action = 'pv' then product end)) as pv_products,
  concat_ws('\004', collect_list(case when action = 'pv' then category end)) as pv_categories
from dm.behavior_jifen
where dt >= '%1$s' and dt <= '%2$s'
group by pid
