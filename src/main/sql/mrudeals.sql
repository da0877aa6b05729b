-- Schema of the database bundled as src/main/assets/mrudeals.sqlite, which the app copies on its
-- first run. Rebuild the asset with:
--   rm -f src/main/assets/mrudeals.sqlite && sqlite3 src/main/assets/mrudeals.sqlite < src/main/sql/mrudeals.sql
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE tbl_timestamps (id INTEGER PRIMARY KEY AUTOINCREMENT, category INTEGER, lastfetched TEXT, size INTEGER, url TEXT);

CREATE TABLE categories (categoryid INTEGER PRIMARY KEY, parentid INTEGER, title TEXT, endnode INTEGER, lastupdated TEXT);

CREATE TABLE ads (adid INTEGER PRIMARY KEY, categoryid INTEGER, title TEXT, description TEXT, location TEXT,
    datecreated TEXT, dateend TEXT, featured INTEGER, urgent INTEGER, onmenu INTEGER, status INTEGER, price REAL,
    lastupdated TEXT, starred INTEGER, publisher TEXT);

CREATE TABLE localads (adid INTEGER PRIMARY KEY, categoryid INTEGER, title TEXT, description TEXT, location TEXT,
    datecreated TEXT, dateend TEXT, featured INTEGER, urgent INTEGER, onmenu INTEGER, status INTEGER, price REAL,
    lastupdated TEXT, starred INTEGER, publisher TEXT);

CREATE TABLE admedia (adid INTEGER, mediaid INTEGER, mediaurl TEXT, mime TEXT, width INTEGER, height INTEGER, description TEXT);

CREATE TABLE localmedia (adid INTEGER, filepath TEXT, morder INTEGER);

CREATE TABLE adfeatures (adid INTEGER, featureid INTEGER, featureorder INTEGER, featurekey TEXT, featureval TEXT);

CREATE TABLE contactinfo (adid INTEGER, contactkey TEXT, contactval TEXT);

CREATE TABLE brands (brandid INTEGER PRIMARY KEY, displayname TEXT, dataurl TEXT, iconurl TEXT, lastupdated TEXT);

CREATE TABLE presetfeatures (categoryid INTEGER, featurekey TEXT, featureorder INTEGER, UNIQUE (categoryid, featurekey));
