#!/usr/bin/env python3
"""Stand-in for the app's API server, which is not part of this module.

Answers every path with {"errorCode", "errorMsg", "data"}, data echoing what the request sent: the
query of a GET, the JSON body of a POST, the fields of a form POST, and for a multipart upload its
fields and, under "files", each file's part name, file name and size. errorCode and errorMsg are 0
and "" unless the request itself carries errorCode and errorMsg values, which are answered back.
Usage: python3 stubs/echo_server.py [port]   (8380 by default, the port of the base_url setting)
"""
import json
import sys
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit


def multipart(content_type, body):
    message = BytesParser(policy=HTTP).parsebytes(b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
    data = {"files": []}
    for part in message.iter_parts():
        name = part.get_param("name", header="content-disposition")
        content = part.get_payload(decode=True)
        if part.get_filename() is None:
            data[name] = content.decode()
        else:
            data["files"].append({"name": name, "fileName": part.get_filename(), "size": len(content)})
    return data


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer(dict(parse_qsl(urlsplit(self.path).query)))

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        kind = self.headers.get_content_type()
        if kind == "application/json":
            data = json.loads(body or b"{}")
        elif kind == "application/x-www-form-urlencoded":
            data = dict(parse_qsl(body.decode()))
        elif kind == "multipart/form-data":
            data = multipart(self.headers["Content-Type"], body)
        else:
            data = body.decode(errors="replace")
        self.answer(data)

    def answer(self, data):
        sent = data if isinstance(data, dict) else {}
        reply = {"errorCode": int(sent.get("errorCode", 0)), "errorMsg": str(sent.get("errorMsg", "")), "data": data}
        out = json.dumps(reply, ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8380
    print(f"echo server on http://localhost:{port}/", flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
