"""Stand-in for the GData YouTube video feed and the embedded player page, part of the web
stand-in (server.py); used by tests and the start; not the real service.

server.py routes /feeds/api/videos?q=<text> to video_feed and /embed/<id> to embed_page.
"""
from xml.sax.saxutils import escape, quoteattr

UPDATED = "2014-01-01T00:00:00.000Z"


def matches(video, words):
    """True when every query word is found in the video's title or description."""
    text = (video.get("title", "") + " " + video.get("description", "")).lower()
    return all(word in text for word in words)


def video_entry(video, base_url):
    vid = video["id"]
    title = escape(video.get("title", ""))
    description = escape(video.get("description", ""))
    return f"""<entry>
<id>tag:youtube.com,2008:video:{escape(vid)}</id>
<published>{UPDATED}</published>
<updated>{UPDATED}</updated>
<category scheme='http://schemas.google.com/g/2005#kind' term='http://gdata.youtube.com/schemas/2007#video'/>
<title type='text'>{title}</title>
<content type='text'>{description}</content>
<author><name>stand-in</name></author>
<media:group>
<media:title type='plain'>{title}</media:title>
<media:description type='plain'>{description}</media:description>
<media:thumbnail url={quoteattr(base_url + '/img/video-' + vid + '.png')} height='90' width='120'/>
<yt:videoid>{escape(vid)}</yt:videoid>
</media:group>
</entry>
"""


def video_feed(catalog, query_text, base_url):
    """Atom feed (GData VideoFeed) of the catalog's videos matching every word of query_text."""
    words = (query_text or "").lower().split()
    found = [v for v in catalog.get("videos", []) if matches(v, words)]
    entries = "".join(video_entry(v, base_url) for v in found)
    feed = f"""<?xml version='1.0' encoding='UTF-8'?>
<feed xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/' xmlns:openSearch='http://a9.com/-/spec/opensearchrss/1.0/' xmlns:yt='http://gdata.youtube.com/schemas/2007'>
<id>{escape(base_url)}/feeds/api/videos</id>
<updated>{UPDATED}</updated>
<category scheme='http://schemas.google.com/g/2005#kind' term='http://gdata.youtube.com/schemas/2007#video'/>
<title type='text'>Videos matching: {escape(query_text or '')}</title>
<openSearch:totalResults>{len(found)}</openSearch:totalResults>
<openSearch:startIndex>1</openSearch:startIndex>
<openSearch:itemsPerPage>{max(len(found), 1)}</openSearch:itemsPerPage>
{entries}</feed>
"""
    return feed.encode("utf-8")


def embed_page(video_id):
    """HTML page of the embedded player for video_id."""
    vid = escape(video_id)
    page = f"""<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Video {vid}</title></head>
<body style="margin:0;background:#000;color:#fff">
<div id="player" data-video-id={quoteattr(video_id)}>Embedded player for video {vid}</div>
</body></html>
"""
    return page.encode("utf-8")
