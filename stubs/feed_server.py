#!/usr/bin/env python3
"""Stand-in for a channel's video feed, for runs of the feed screen only (not part of the app): a small
HTTP server on the loopback interface that serves the Atom feed file beside it, videos.xml, at
/feeds/videos.xml. The port is 8766 unless given; the feed_url setting's default points there.

    python3 stubs/feed_server.py [port]
"""
import http.server
import os
import sys

FEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "videos.xml")


class FeedHandler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.split("?")[0] != "/feeds/videos.xml":
            self.send_error(404)
            return
        with open(FEED, "rb") as f:
            body = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/atom+xml; charset=UTF-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8766
    http.server.HTTPServer(("localhost", port), FeedHandler).serve_forever()
