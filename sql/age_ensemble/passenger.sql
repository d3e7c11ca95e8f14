select pid, phone from dm.age_ensemble_passenger
