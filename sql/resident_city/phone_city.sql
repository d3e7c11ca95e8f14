select pid, phone_city_id
from dm.passenger_phone_city
where concat(year, month, day) = '%s'
