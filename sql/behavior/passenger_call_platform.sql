select pid,
  concat_ws('\004', collect_list(case when product = 'taxi' then concat(platform, '\003', cast(call_num as string)) end)) as taxi_platforms,
  sum(case when product = 'taxi' then call_num end) as taxi_call_num,
  concat_ws('\004', collect_list(case when product = 'gulf' then concat(platform, '\003', cast(call_num as string)) end)) as gulf_platforms,
  sum(case when product = 'gulf' then call_num end) as gulf_call_num,
  concat_ws('\004', collect_list(case when product = 'fast' then concat(platform, '\003', cast(call_num as string)) end)) as fast_platforms,
  sum(case when product = 'fast' then call_num end) as fast_call_num,
  concat_ws('\004', collect_list(case when product = 'beatles' then concat(platform, '\003', cast(call_num as string)) end)) as beatles_platforms,
  sum(case when product = 'beatles' then call_num end) as beatles_call_num,
  concat_ws('\004', collect_list(case when product = 'valet' then concat(platform, '\003', cast(call_num as string)) end)) as valet_platforms,
  sum(case when product = 'valet' then call_num end) as valet_call_num,
  concat_ws('\004', collect_list(case when product = 'test_drive' then concat(platform, '\003', cast(call_num as string)) end)) as test_drive_platforms,
  sum(case when product = 'test_drive' then call_num end) as test_drive_call_num
from dm.behavior_call_platform
where dt >= '%2$s' and dt <= '%1$s'
group by pid
