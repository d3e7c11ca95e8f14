select pid, lng, lat, time from address.passenger_active
