-- news: the organiser shown as the inbox sender (avatar: PNG bytes)
INSERT INTO organiser (congress_id, screen_name, avatar) VALUES (1, 'Interspeech 2022 Organisers', X'89504E470D0A1A0A0000000D494844520000001000000010080200000090916836000000164944415478DA63605EF98524C430AA6154C3F0D500003754A010848362BE0000000049454E44AE426082');
-- news: the Twitter accounts the congress follows (personal = 1: one of its people)
INSERT INTO twitter_feeds (congress_id, name, screen_name, personal) VALUES (1, 'Interspeech 2022', 'interspeech2022', 0);
INSERT INTO twitter_feeds (congress_id, name, screen_name, personal) VALUES (1, 'Keynote speaker', 'keynote_speaker', 1);
-- news: partners, live streams and published business cards
INSERT INTO partners (congress_id, name, description, url, position) VALUES (1, 'Acoustic Labs', 'Gold partner: microphones and recording equipment.', 'http://acoustic-labs.example', 1);
INSERT INTO partners (congress_id, name, description, url, position) VALUES (1, 'Speech Cloud', 'Silver partner: speech recognition services.', 'http://speech-cloud.example', 2);
INSERT INTO live_streams (title, subtitle, url, position) VALUES ('Main hall', 'Keynotes and plenary sessions', 'http://streams.example/main-hall', 1);
INSERT INTO live_streams (title, subtitle, url, position) VALUES ('Room B', 'Oral sessions', 'http://streams.example/room-b', 2);
INSERT INTO business_cards (congress_id, name, company, email) VALUES (1, 'Anna Nowak', 'Acoustic Labs', 'anna.nowak@acoustic-labs.example');
INSERT INTO business_cards (congress_id, name, company, email) VALUES (1, 'John Smith', 'Speech Cloud', 'john.smith@speech-cloud.example');
