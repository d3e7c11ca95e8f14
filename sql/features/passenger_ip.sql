select pid, ip, time from ods.passenger_ip_log where dt between '%s' and '%s'
