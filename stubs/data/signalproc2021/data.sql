INSERT INTO congress (id, name, start_date, end_date, logo) VALUES (3, 'Acoustics and Signal Processing 2021', '2021-06-06 09:00:00', '2021-06-10 17:00:00', NULL);
