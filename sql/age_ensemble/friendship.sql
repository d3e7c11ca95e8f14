select phone1, phone2, affinity, friend_num from dm.age_ensemble_friendship
