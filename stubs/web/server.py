"""Stand-in for the Zing mobile music site, the SoundCloud tracks API and (through youtube.py) the
GData YouTube feed and embedded player, used by tests and the start; not the real service.

Usage: python3 server.py PORT  -- serves on 127.0.0.1:PORT until killed. Every answer is computed
from the request over catalog.json beside this file.
"""
import html
import json
import math
import os
import re
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "catalog.json"), encoding="utf-8") as f:
    CATALOG = json.load(f)
SONGS = {s["id"]: s for s in CATALOG["songs"]}


def slug(text):
    return re.sub(r"[^a-z0-9]+", "-", text.lower()).strip("-")


def search_page(query, base):
    """Zing search results: one a[href^=/bai-hat/] with h4 title and h3 artist per song whose
    title or artist contains every word of the query."""
    words = query.lower().split()
    links = []
    for s in CATALOG["songs"]:
        text = (s["title"] + " " + s["artist"]).lower().split()
        if words and all(w in text for w in words):
            links.append('<li><a href="/bai-hat/%s/%d.html"><h4>%s</h4><h3>%s</h3></a></li>'
                         % (slug(s["title"]), s["id"], html.escape(s["title"]), html.escape(s["artist"])))
    return ('<html><head><title>Tim kiem: %s</title></head><body><ul>%s</ul></body></html>'
            % (html.escape(query), "".join(links))).encode()


def song_page(song, base):
    """Song page: the player div whose xml attribute names the song's JSON, and the artwork."""
    return ('<html><body><h1>%s</h1>'
            '<div id="player" loop="true" xml="%s/xml/song/%d" class="player"></div>'
            '<img width="200" height="200" src="%s/img/song-%d.png" alt="%s" class="cover">'
            '</body></html>' % (html.escape(song["title"]), base, song["id"], base, song["id"],
                                html.escape(song["title"]))).encode()


def song_json(song, base):
    return json.dumps({"data": [{"source": "%s/audio/%d.mp3" % (base, song["id"]),
                                 "title": song["title"], "artist": song["artist"]}]}).encode()


def tracks_json(genre, base):
    """SoundCloud tracks of the genre, with the fields the genre chart reads."""
    out = []
    for s in CATALOG["songs"]:
        if s["genre"] == genre.lower():
            out.append({"id": s["id"], "streamable": s.get("streamable", True),
                        "uri": "%s/audio/%d.mp3" % (base, s["id"]), "title": s["title"],
                        "genre": s["genre"], "waveform_url": "%s/img/wave-%d.png" % (base, s["id"]),
                        "playback_count": s["plays"], "artwork_url": "%s/img/song-%d.png" % (base, s["id"]),
                        "user": {"username": s["artist"]}})
    return json.dumps(out).encode()


def wav_tone(song_id, seconds=1.0, rate=8000):
    """A short 8-bit mono WAV tone whose pitch follows the id."""
    freq = 220 + 40 * song_id
    n = int(seconds * rate)
    data = bytes(int(128 + 60 * math.sin(2 * math.pi * freq * i / rate)) for i in range(n))
    return (b"RIFF" + struct.pack("<I", 36 + n) + b"WAVEfmt " +
            struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8) + b"data" + struct.pack("<I", n) + data)


def png(name, size=16):
    """A solid-colour PNG whose colour comes from the name."""
    c = zlib.crc32(name.encode())
    rgb = bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255])
    raw = b"".join(b"\x00" + rgb * size for _ in range(size))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)) +
            chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def youtube():
    import youtube as yt  # the video feed and player page; imported only when a video route is asked
    return yt


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        q = parse_qs(url.query)
        base = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)
        path = url.path
        m = re.match(r"^/bai-hat/[^/]*/(\d+)\.html$", path)
        m_json = re.match(r"^/xml/song/(\d+)$", path)
        m_audio = re.match(r"^/audio/(\d+)\.mp3(/stream)?$", path)  # a download, or a play with /stream
        m_img = re.match(r"^/img/([^/]+)\.png$", path)
        m_embed = re.match(r"^/embed/([^/]+)$", path)
        if path == "/tim-kiem/bai-hat.html":
            self.reply(200, "text/html; charset=utf-8", search_page(q.get("q", [""])[0], base))
        elif m and int(m.group(1)) in SONGS:
            self.reply(200, "text/html; charset=utf-8", song_page(SONGS[int(m.group(1))], base))
        elif m_json and int(m_json.group(1)) in SONGS:
            self.reply(200, "application/json", song_json(SONGS[int(m_json.group(1))], base))
        elif m_audio and int(m_audio.group(1)) in SONGS:
            self.reply(200, "audio/wav", wav_tone(int(m_audio.group(1))))
        elif path == "/tracks.json":
            self.reply(200, "application/json", tracks_json(q.get("genres", [""])[0], base))
        elif m_img:
            self.reply(200, "image/png", png(m_img.group(1)))
        elif path == "/feeds/api/videos":
            self.reply(200, "application/atom+xml; charset=utf-8",
                       youtube().video_feed(CATALOG, q.get("q", [""])[0], base))
        elif m_embed:
            self.reply(200, "text/html; charset=utf-8", youtube().embed_page(m_embed.group(1)))
        else:
            self.reply(404, "text/plain", b"not found")

    def reply(self, status, kind, body):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    sys.path.insert(0, HERE)
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
