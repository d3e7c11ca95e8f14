select need_orderid, passengerid, lng, lat, destlng, destlat, setuptime, rec_addr_poi, addr_poi, rec_dest_poi, dest_poi from address.taxi_order
