-- sessions: sessions, their talks (presentations), people and roles, streams, the time zone
-- (Incheon, UTC+9) and one planner change from the server. Days are relative to today, like the
-- congress dates in congress.json: the congress runs from yesterday to the day after tomorrow.
INSERT INTO congress_time (offset_seconds) VALUES (32400);

INSERT INTO session (id, title, location, start_time, end_time, abstract, description, registration) VALUES
 (1, 'Keynote: Speech in the wild', 'Hall A', date('now') || ' 09:00:00', date('now') || ' 10:00:00',
  'Opening keynote on robust speech processing.', 'Opening keynote on robust speech processing.<br />Followed by questions from the audience.', NULL),
 (2, 'Speech recognition I', 'Room 101', date('now') || ' 10:30:00', date('now') || ' 12:30:00',
  'Oral session on end-to-end speech recognition.', 'Four talks on end-to-end speech recognition, self-supervised features and multilingual models.', NULL),
 (3, 'Tutorial: Neural vocoders', 'Room 201', date('now', '+1 day') || ' 09:00:00', date('now', '+1 day') || ' 12:00:00',
  'Half-day tutorial.', NULL, 'tutorials'),
 (4, 'Speaker recognition', 'Room 102', date('now', '+1 day') || ' 14:00:00', date('now', '+1 day') || ' 16:00:00',
  NULL, NULL, NULL);

INSERT INTO tsession (session_id, start_time_utc, end_time_utc) VALUES
 (1, date('now') || ' 00:00:00', date('now') || ' 01:00:00'),
 (2, date('now') || ' 01:30:00', date('now') || ' 03:30:00'),
 (3, date('now', '+1 day') || ' 00:00:00', date('now', '+1 day') || ' 03:00:00'),
 (4, date('now', '+1 day') || ' 05:00:00', date('now', '+1 day') || ' 07:00:00');

INSERT INTO presentation (id, session_id, title, start_time, end_time, abstract, rating, stream_url) VALUES
 (11, 1, 'Speech in the wild: ten years on', date('now') || ' 09:00:00', date('now') || ' 10:00:00', 'What changed since the first in-the-wild benchmarks.', 0, 'https://streams.example/interspeech2022/keynote.mp4'),
 (21, 2, 'End-to-end ASR with transducers', date('now') || ' 10:30:00', date('now') || ' 10:50:00', 'Transducer models for streaming recognition.', 0, NULL),
 (22, 2, 'Self-supervised features for low-resource ASR', date('now') || ' 10:50:00', date('now') || ' 11:10:00', 'Pre-trained features with little labelled data.', 0, 'https://streams.example/interspeech2022/room101.mp4'),
 (23, 2, 'Coffee break', date('now') || ' 11:10:00', date('now') || ' 11:30:00', NULL, 2, NULL),
 (24, 2, 'Multilingual speech recognition at scale', date('now') || ' 11:30:00', date('now') || ' 11:50:00', 'One model for a hundred languages.', 0, NULL),
 (41, 4, 'Speaker embeddings under noise', date('now', '+1 day') || ' 14:00:00', date('now', '+1 day') || ' 14:20:00', NULL, 0, NULL);

INSERT INTO event (event_id, start_time_utc, end_time_utc) VALUES
 (11, date('now') || ' 00:00:00', date('now') || ' 01:00:00'),
 (21, date('now') || ' 01:30:00', date('now') || ' 01:50:00'),
 (22, date('now') || ' 01:50:00', date('now') || ' 02:10:00'),
 (23, date('now') || ' 02:10:00', date('now') || ' 02:30:00'),
 (24, date('now') || ' 02:30:00', date('now') || ' 02:50:00'),
 (41, date('now', '+1 day') || ' 05:00:00', date('now', '+1 day') || ' 05:20:00');

INSERT INTO person (id, first_name, last_name, email, unique_id, social_links, link, photo_name, photo_url) VALUES
 (1, 'Anna', 'Kowalska', 'anna.kowalska@example.org', 'u-anna', 'Twitter: @annak<br/>Skype: anna.kowalska', 'https://example.org/anna', NULL, NULL),
 (2, 'Jan', 'Nowak', 'jan.nowak@example.org', 'u-jan', NULL, NULL, NULL, NULL),
 (3, 'Maria', 'Garcia', 'maria.garcia@example.org', 'u-maria', 'Linkedin: mariagarcia', NULL, NULL, NULL),
 (4, 'Hiroshi', 'Tanaka', NULL, 'u-hiroshi', NULL, 'https://example.org/tanaka', NULL, NULL);

INSERT INTO session_person (session_id, person_id, role) VALUES
 (1, 3, 'chair'), (2, 1, 'chair'), (2, 2, 'chair'), (4, 3, 'chair');

INSERT INTO presentation_person (presentation_id, person_id, role) VALUES
 (11, 4, 'author'), (11, 4, 'speaker'),
 (21, 1, 'author'), (21, 2, 'author'), (21, 1, 'speaker'),
 (22, 2, 'author'), (22, 2, 'speaker'),
 (24, 3, 'author'), (24, 3, 'speaker'), (24, 1, 'discussant'),
 (41, 2, 'author'), (41, 2, 'speaker');

INSERT INTO session_videostream (session_id, url, type) VALUES
 (1, 'https://streams.example/interspeech2022/keynote', 'EXTERNAL'),
 (2, 'https://streams.example/interspeech2022/room101.mp4', 'NATIVE');

INSERT INTO planner_sync (item_type, item_id, action) VALUES ('session', 1, 'add');
