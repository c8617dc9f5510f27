-- agenda (shell): sessions on the day before, the day of and the day after the current day (times relative to now, in local time),
-- and a chair
INSERT INTO session (id, title, location, start_time, end_time) VALUES (501, 'Welcome reception', 'Foyer', datetime('now', 'localtime', 'start of day', '-1 day', '+18 hours'), datetime('now', 'localtime', 'start of day', '-1 day', '+20 hours'));
INSERT INTO session (id, title, location, start_time, end_time) VALUES (502, 'Opening keynote: speech in the wild', 'Main hall', datetime('now', 'localtime', 'start of day', '+9 hours'), datetime('now', 'localtime', 'start of day', '+10 hours'));
INSERT INTO session (id, title, location, start_time, end_time) VALUES (503, 'Spoken dialogue systems', 'Room B', datetime('now', 'localtime', 'start of day', '+11 hours'), datetime('now', 'localtime', 'start of day', '+12 hours', '+30 minutes'));
INSERT INTO session (id, title, location, start_time, end_time) VALUES (504, 'Speech synthesis', 'Room C', datetime('now', 'localtime', 'start of day', '+1 day', '+9 hours'), datetime('now', 'localtime', 'start of day', '+1 day', '+11 hours'));
INSERT INTO person (id, first_name, last_name) VALUES (501, 'Maria', 'Kowalska');
INSERT INTO session_person (session_id, person_id, role) VALUES (502, 501, 'chair');
-- tracks of the sessions: one colour that Color.parseColor rejects (the app then takes its palette)
INSERT INTO track (id, name, color) VALUES (1, 'Keynotes', '#00897B'), (2, 'Dialogue', 'dark blue'), (3, 'Synthesis', NULL);
INSERT INTO session_track (session_id, track_id) VALUES (502, 1), (503, 2), (504, 3);
