select pid,
  concat_ws('\004', collect_list(case when dt = '%1$s' then concat(tag, '\003', cast(tag_num as string)) end)) as tag_map,
  concat_ws('\004', collect_list(case when dt < '%1$s' then concat(tag, '\003', cast(tag_num as string)) end)) as got_tag_map
from dm.behavior_beatles_tag
where dt <= '%1$s'
group by pid
