select param from address.prefee_show
