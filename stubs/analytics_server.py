#!/usr/bin/env python3
# Stand-in for the analytics backend: takes POST /analytics/batch on 127.0.0.1 and prints each
# event it was sent as one JSON line. Usage: python3 stubs/analytics_server.py [port]
import json, sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/analytics/batch":
            return self.answer(404)
        try:
            events = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))["events"]
        except (ValueError, TypeError, KeyError):
            events = None
        if not isinstance(events, list):
            return self.answer(400)
        for event in events:
            print(json.dumps(event), flush=True)
        self.answer(200)

    def answer(self, status):
        self.send_response(status)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def log_message(self, *args):
        pass


HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
