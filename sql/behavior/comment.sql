select pid,
  round(avg(case when product = 'taxi' then star end), 1) as taxi_star,
  count(case when product = 'taxi' then star end) as taxi_comment_num,
  round(avg(case when product = 'gulf' then star end), 1) as gulf_star,
  count(case when product = 'gulf' then star end) as gulf_comment_num
from dm.behavior_order
where dt >= '%2$s' and dt <= '%1$s'
group by pid
