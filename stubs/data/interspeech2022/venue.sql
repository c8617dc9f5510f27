-- venue (helper venue): the venue, its halls and floor plans (pictures bundled with the app in
-- assets/images), venue info entries, exhibitions, stand groups, stands and stand details.
INSERT INTO venue (id, congress_id, title, description, maps_url) VALUES (1, 1, 'Songdo ConvensiA', '<p>The congress centre in <b>Incheon</b>, 30 minutes from the airport.</p>', 'www.openstreetmap.org/?mlat=37.3886&mlon=126.6436');
INSERT INTO venue_session (id, venue_id, name, floorplan_id) VALUES (1, 1, 'Hall A', 1);
INSERT INTO venue_session (id, venue_id, name, floorplan_id) VALUES (2, 1, 'Room 101', 2);
INSERT INTO floorplan (id, venue_id, title, image, map_layer, position) VALUES (1, 1, 'Ground floor', 'floorplan_placeholder.png', 1, 1);
INSERT INTO floorplan (id, venue_id, title, image, map_layer, position) VALUES (2, 1, 'First floor', 'floorplan_placeholder.png', 0, 2);
INSERT INTO floorplan (id, venue_id, title, image, map_layer, position) VALUES (3, 1, 'Second floor', '', 0, 3);
INSERT INTO venue_info (id, congress_id, info_type, category, name, description, link, map_url, position) VALUES (1, 1, 1, 'transport', ' Airport bus ', 'Line <b>303</b> every 20 minutes', 'www.airport.kr', NULL, 1);
INSERT INTO venue_info (id, congress_id, info_type, category, name, description, link, map_url, position) VALUES (2, 1, 1, 'transport', 'Subway', 'Central Park station, exit 4', '', '', 2);
INSERT INTO venue_info (id, congress_id, info_type, category, name, description, link, map_url, position) VALUES (3, 1, 2, 'hotel', 'Oakwood Premier', 'Five minutes on foot', 'https://www.oakwood.com', 'www.openstreetmap.org/?mlat=37.3905&mlon=126.6420', 1);
INSERT INTO exhibition (id, congress_id, title, description, voting_open, position) VALUES (1, 1, 'Industry exhibition', 'Companies and labs show their <i>speech</i> products.', 1, 1);
INSERT INTO exhibition (id, congress_id, title, description, voting_open, position) VALUES (2, 1, 'Show and tell', 'Live demonstrations in Hall B.', 0, 2);
INSERT INTO exhibition_image (id, exhibition_id, url, position) VALUES (1, 1, 'exhibition_placeholder.png', 1);
INSERT INTO exhibition_image (id, exhibition_id, url, position) VALUES (2, 1, 'missing_picture.png', 2);
INSERT INTO stand_group (id, congress_id, exhibition_id, title, position) VALUES (1, 1, 1, 'Hall A', 1);
INSERT INTO stand_group (id, congress_id, exhibition_id, title, position) VALUES (2, 1, 2, 'Hall B', 2);
INSERT INTO stand (id, group_id, number, name, prefix, institution, description, logo, position) VALUES (1, 1, 'A1', 'Speech Lab', 'Gold sponsor', 'KAIST', '<p>Speech recognition for <b>Korean</b>.</p>', 'stand_logo_placeholder.png', 1);
INSERT INTO stand (id, group_id, number, name, prefix, institution, description, logo, position) VALUES (2, 1, 'A2', 'Voice Works', NULL, 'Seoul National University', 'Text to speech.', NULL, 2);
INSERT INTO stand (id, group_id, number, name, prefix, institution, description, logo, position) VALUES (3, 2, 'B7', 'Audio Tools', '', 'Naver', '   ', NULL, 1);
INSERT INTO stand (id, group_id, number, name, prefix, institution, description, logo, position) VALUES (4, 2, NULL, NULL, NULL, 'Samsung', NULL, NULL, 2);
INSERT INTO stand_info (id, stand_id, line1, line2, line3) VALUES (1, 1, 'Booth near the entrance', 'Demos every hour', NULL);
INSERT INTO stand_person (id, stand_id, first_name, last_name) VALUES (1, 1, 'Min-jun', 'Kim');
INSERT INTO stand_person (id, stand_id, first_name, last_name) VALUES (2, 1, 'Seo-yeon', 'Lee');
INSERT INTO stand_contact (stand_id, first_name, last_name, title, email, phone) VALUES (1, 'Ji-ho', 'Park', 'Head of sales', 'sales@speechlab.example', '+82 2 555 0101');
