-- data: the congress row (its id is the congress id of congress.json)
INSERT INTO congress (id, name, start_date, end_date, logo) VALUES (1, 'Interspeech 2022', '2022-09-18 09:00:00', '2022-09-22 18:00:00', NULL);
