select pid, count(*) as invoice_num, sum(amount) as invoice_amount,
  concat_ws('\004', collect_list(address)) as invoice_addresses
from dm.behavior_invoice
where dt >= '%1$s' and dt <= '%2$s'
group by pid
