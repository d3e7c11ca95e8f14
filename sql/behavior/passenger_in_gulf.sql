select distinct p.pid
from dm.behavior_passenger p
join dm.behavior_driver d on p.phone = d.phone
where p.dt = '%s' and d.dt = '%s' and d.product = 'gulf'
