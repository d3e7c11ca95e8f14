package passenger.profile.stable.address

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import testutil.JobTest

class LocationInfoGetterTest {

  @Test
  def countsPrefeeShowRecordsAndPidsLeftAfterTheFiltersAndOneShowPerBubble(): Unit = {
    // 12 shows: pid 0, a zero coordinate and an empty phone are left out, 1001's second show 20
    // minutes later at the same places is the same bubble; 8 shows of 8 pids stay, a start and a dest each.
    val printed = AddressJobs.run(LocationInfoGetter.main, AddressJobs.args())
    assertTrue(printed, printed.contains("total record num -> 16") && printed.contains("total passenger num -> 8"))
  }

  @Test
  def ordersAndActiveRecordsWithANullColumnAreSkipped(): Unit = JobTest.withSparkContext("null columns") { sc =>
    // Of each source, 1001's row is whole and 1002's has a null POI or time.
    val param = Config(passengerInfo = "select '1' pid, '0' phone",
      gulfStreamOrderSql = "select * from (select 'g1' need_orderid, '1020' channel, '1001' passenger_id, '13800001001' passenger_phone," +
        " '1' type, '116.33' starting_lng, '39.91' starting_lat, '0' current_lng, '0' current_lat, '116.38' dest_lng, '39.95' dest_lat," +
        " '2016-09-19 08:10:00' departure_time, 'a' rec_addr_poi, 'a' addr_poi, 'b' rec_dest_poi, 'b' dest_poi" +
        " union all select 'g2', '1020', '1002', '13800001002', '1', '116.36', '39.92', '0', '0', '116.41', '39.96'," +
        " '2016-09-19 08:10:00', 'a', 'a', cast(null as string), cast(null as string)) t",
      taxiOrderSql = "select * from (select 't1' need_orderid, cast(1001 as bigint) passengerid, '116.33' lng, '39.91' lat, '116.38' destlng," +
        " '39.95' destlat, '2016-09-21 08:15:00' setuptime, 'a' rec_addr_poi, 'a' addr_poi, 'b' rec_dest_poi, 'b' dest_poi" +
        " union all select 't2', cast(1002 as bigint), '116.36', '39.92', '116.41', '39.96', cast(null as string), 'a', 'a', 'b', 'b') t",
      passengerActiveSql = "select * from (select '1001' pid, '116.331' lng, '39.911' lat, '2016-09-19 22:30:00' time" +
        " union all select '1002', '116.361', '39.921', cast(null as string)) t")
    assertEquals(List("1001", "1001"), LocationInfoGetter.getGulfStreamOrderLocation(sc, param).map(_.pid).collect().toList)
    assertEquals(List("1001", "1001"), LocationInfoGetter.getTaxiOrderLocation(sc, param).map(_.pid).collect().toList)
    assertEquals(List("1001"), LocationInfoGetter.getPassengerActiveLocation(sc, param).map(_.pid).collect().toList)
  }
}
