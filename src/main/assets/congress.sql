-- The congress database: one per congress, installed under the congress's database name.
-- Plain CREATE TABLE statements, one per table, each ending with ";" (read by DatabaseHelper and
-- by the stub server in stubs/, which fills them from stubs/data/<database name>/*.sql).
-- Each part appends the tables its queries read.
-- congress: the congress itself; id is the congress id of the server's congress lists.
CREATE TABLE congress (id INTEGER PRIMARY KEY, name TEXT, start_date TEXT, end_date TEXT, logo TEXT);
-- news (helper news): the organiser as inbox sender (avatar: PNG bytes), the Twitter accounts a
-- congress follows (personal = 1: one of its people), partners, live streams, business cards.
CREATE TABLE organiser (congress_id INTEGER, screen_name TEXT, avatar BLOB);
CREATE TABLE twitter_feeds (congress_id INTEGER, name TEXT, screen_name TEXT, personal INTEGER DEFAULT 0);
CREATE TABLE partners (congress_id INTEGER, name TEXT, description TEXT, url TEXT, position INTEGER DEFAULT 0);
CREATE TABLE live_streams (title TEXT, subtitle TEXT, url TEXT, position INTEGER DEFAULT 0);
CREATE TABLE business_cards (congress_id INTEGER, name TEXT, company TEXT, email TEXT);
-- congress (start screens): conferences (sub-events) of a congress, by congress id.
CREATE TABLE conference (id INTEGER PRIMARY KEY, congress_id INTEGER, long_name TEXT, description TEXT, logo TEXT, start_date TEXT, end_date TEXT);
-- congress (start screens): contact persons of a congress (conference_id NULL) or of one of its conferences.
CREATE TABLE congress_contact (id INTEGER PRIMARY KEY, congress_id INTEGER, conference_id INTEGER, first_name TEXT, last_name TEXT, position TEXT, organization TEXT, contact_details TEXT);
-- congress (start screens): partners of a congress; info may hold web addresses.
CREATE TABLE congress_partner (id INTEGER PRIMARY KEY, congress_id INTEGER, name TEXT, info TEXT);
-- update: the user's B2Match meetings, written by calendar.CalendarSyncTask (begin/end ISO times).
CREATE TABLE b2match_meeting (id INTEGER PRIMARY KEY, title TEXT, begin_time TEXT, end_time TEXT, location TEXT, table_name TEXT, type TEXT, partner_name TEXT, partner_organisation TEXT);
-- venue (helper venue): the congress venue, its halls, floor plans (map_layer = 1: a layer of the
-- venue map; image = the plan's picture, empty while a floor has none) and info entries by type.
CREATE TABLE venue (id INTEGER PRIMARY KEY, congress_id INTEGER, title TEXT, description TEXT, maps_url TEXT);
CREATE TABLE venue_session (id INTEGER PRIMARY KEY, venue_id INTEGER, name TEXT, floorplan_id INTEGER);
CREATE TABLE floorplan (id INTEGER PRIMARY KEY, venue_id INTEGER, title TEXT, image TEXT, map_layer INTEGER DEFAULT 0, position INTEGER DEFAULT 0);
CREATE TABLE venue_info (id INTEGER PRIMARY KEY, congress_id INTEGER, info_type INTEGER, category TEXT, name TEXT, description TEXT, link TEXT, map_url TEXT, position INTEGER DEFAULT 0);
-- exhibition (helper venue): exhibitions with images, stand groups, stands and stand details.
CREATE TABLE exhibition (id INTEGER PRIMARY KEY, congress_id INTEGER, title TEXT, description TEXT, voting_open INTEGER DEFAULT 0, position INTEGER DEFAULT 0);
CREATE TABLE exhibition_image (id INTEGER PRIMARY KEY, exhibition_id INTEGER, url TEXT, position INTEGER DEFAULT 0);
CREATE TABLE stand_group (id INTEGER PRIMARY KEY, congress_id INTEGER, exhibition_id INTEGER, title TEXT, position INTEGER DEFAULT 0);
CREATE TABLE stand (id INTEGER PRIMARY KEY, group_id INTEGER, number TEXT, name TEXT, prefix TEXT, institution TEXT, description TEXT, logo TEXT, position INTEGER DEFAULT 0);
CREATE TABLE stand_info (id INTEGER PRIMARY KEY, stand_id INTEGER, line1 TEXT, line2 TEXT, line3 TEXT);
CREATE TABLE stand_person (id INTEGER PRIMARY KEY, stand_id INTEGER, first_name TEXT, last_name TEXT);
CREATE TABLE stand_contact (stand_id INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT, title TEXT, email TEXT, phone TEXT);
-- sessions: times "yyyy-MM-dd HH:mm:ss" in the congress's time zone; registration names the congress setting a session needs for the planner (NULL: open to all).
CREATE TABLE session (id INTEGER PRIMARY KEY, title TEXT, location TEXT, start_time TEXT, end_time TEXT, abstract TEXT, description TEXT, registration TEXT);
-- tsession / event: the UTC times of sessions / events (presentations), when the congress has them.
CREATE TABLE tsession (session_id INTEGER PRIMARY KEY, start_time_utc TEXT, end_time_utc TEXT);
CREATE TABLE event (event_id INTEGER PRIMARY KEY, start_time_utc TEXT, end_time_utc TEXT);
-- presentations (events) of a session; rating > 1 marks a block (break, lunch) shown as one line.
CREATE TABLE presentation (id INTEGER PRIMARY KEY, session_id INTEGER, title TEXT, start_time TEXT, end_time TEXT, abstract TEXT, rating INTEGER DEFAULT 0, stream_url TEXT);
-- people, and their roles: session_person.role "chair"; presentation_person.role "author", "speaker" or "discussant".
CREATE TABLE person (id INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT, email TEXT, unique_id TEXT, social_links TEXT, link TEXT, photo_name TEXT, photo_url TEXT);
CREATE TABLE session_person (session_id INTEGER, person_id INTEGER, role TEXT);
CREATE TABLE presentation_person (presentation_id INTEGER, person_id INTEGER, role TEXT);
-- live streams of sessions; type is a player.StreamType name (NATIVE: played in the app, EXTERNAL: opened in a browser).
CREATE TABLE session_videostream (session_id INTEGER PRIMARY KEY, url TEXT, type TEXT);
-- session tracks (color "#rrggbb" or NULL) and the tracks of each session.
CREATE TABLE track (id INTEGER PRIMARY KEY, name TEXT, color TEXT);
CREATE TABLE session_track (session_id INTEGER, track_id INTEGER);
-- the congress's time zone: offset of its local times from UTC, in seconds.
CREATE TABLE congress_time (offset_seconds INTEGER);
-- the user's planner (my agenda) in this congress; added is the time it was added, in ms.
CREATE TABLE planner_session (session_id INTEGER PRIMARY KEY, added INTEGER);
CREATE TABLE planner_event (event_id INTEGER PRIMARY KEY, added INTEGER, title TEXT, start_time TEXT, end_time TEXT);
CREATE TABLE planner_stand (stand_id INTEGER PRIMARY KEY, added INTEGER);
-- planner changes the server sends (action "add" or "remove"), applied once by the agenda screen and then cleared.
CREATE TABLE planner_sync (item_type TEXT, item_id INTEGER, action TEXT);
