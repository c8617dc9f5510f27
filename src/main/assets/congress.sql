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
