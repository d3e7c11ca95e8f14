select pid, phone
from dm.behavior_passenger
where dt = '%s'
