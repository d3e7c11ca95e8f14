select pid, phone, city
from dm.passenger_city
where concat(year, month, day) >= '%s' and concat(year, month, day) <= '%s'
