select case product when 'gulf' then 'g_car' when 'fast' then 'f_car' else product end as product_type,
  order_id, pid, poi_code, distance_level
from dm.behavior_order
where dt >= '%1$s' and dt <= '%2$s'
