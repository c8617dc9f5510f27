INSERT INTO congress (id, name, start_date, end_date, logo) VALUES (2, 'Speech Technology Days 2027', '2027-01-11 09:00:00', '2027-01-13 17:00:00', NULL);
