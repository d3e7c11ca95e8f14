select pid, ip_param
from dm.behavior_passenger_ip
where dt = '%s'
