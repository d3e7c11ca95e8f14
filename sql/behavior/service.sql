select pid,
  concat_ws('\002', collect_list(service_type)) as service_types,
  concat_ws('\002', collect_list(business_type)) as business_types
from dm.behavior_complaint
where dt >= '%1$s' and dt <= '%2$s'
group by pid
