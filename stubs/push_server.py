"""Stand-in for the push backend, which can't be had here; keeps device tokens in memory.
Usage: python3 stubs/push_server.py PORT"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

devices = {}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/v1/device_tokens":
            return self.reply(404, {"error": "not found"})
        record = json.loads(self.rfile.read(int(self.headers["Content-Length"])))["device_token"]
        devices[record["device_id"]] = record
        self.reply(201, {"device_token": record, "devices": len(devices)})

    def reply(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


server = HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
print(f"push server listening on 127.0.0.1:{server.server_port}", flush=True)
server.serve_forever()
