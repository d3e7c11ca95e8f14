select pid, phone, nick_name, sign
from dm.behavior_passenger
where dt = '%s'
