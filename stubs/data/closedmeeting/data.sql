INSERT INTO congress (id, name, start_date, end_date, logo) VALUES (4, 'Closed Speech Workshop', '2027-01-01 09:00:00', '2027-01-02 17:00:00', NULL);
