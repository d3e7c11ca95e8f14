select pid, city_id, start_poi, dest_poi, scene
from dm.behavior_order
where dt = '%s'
