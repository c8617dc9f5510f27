-- congress (start screens): a conference of the congress, contact persons (one without details) and partners
INSERT INTO conference (id, congress_id, long_name, description, logo, start_date, end_date) VALUES (7, 1, 'Young Researchers Roundtable', '<p>Meet senior researchers. Details at https://roundtable.example/</p>', 'roundtable.png', '2022-09-17 09:00:00', '2022-09-17 17:00:00');
INSERT INTO congress_contact (id, congress_id, conference_id, first_name, last_name, position, organization, contact_details) VALUES (1, 1, NULL, 'Anna', 'Nowak', 'General Chair', 'Speech Society', 'anna.nowak@speech.example');
INSERT INTO congress_contact (id, congress_id, conference_id, first_name, last_name, position, organization, contact_details) VALUES (2, 1, 7, 'Piotr', 'Kowalski', NULL, 'Roundtable Committee', 'roundtable@speech.example');
INSERT INTO congress_contact (id, congress_id, conference_id, first_name, last_name, position, organization, contact_details) VALUES (3, 1, 7, 'Ewa', 'Lis', NULL, NULL, NULL);
INSERT INTO congress_partner (id, congress_id, name, info) VALUES (1, 1, 'Acoustic Labs', 'https://acousticlabs.example');
INSERT INTO congress_partner (id, congress_id, name, info) VALUES (2, 1, 'City Convention Bureau', NULL);
