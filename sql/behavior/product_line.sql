select pid, taxi_label, fast_label, gulf_label, beatles_label
from dm.behavior_product_line
where dt = '%s'
