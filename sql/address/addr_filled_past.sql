select pid, name, lng, lat, displayname, poi from address.passenger_addr_filled_past
