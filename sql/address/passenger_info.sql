select pid, phone from address.passenger_info
