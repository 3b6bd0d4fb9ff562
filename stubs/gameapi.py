#!/usr/bin/env python3
# Stand-in for the game API and the swarm's tracker, used only to run the app on this machine.
# Usage: gameapi.py [PORT] [DATADIR] (or env GAMEBOX_API_PORT, GAMEBOX_STUBS_DIR); DATADIR holds
# catalog.json, update.json and the files served under /files/. Listens on 127.0.0.1 (API) and
# 10.77.0.1 (tracker for the swarm netns; env GAMEBOX_API_BIND, comma-separated, overrides).
import json, os, socket, sys, threading, time
from collections import Counter
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote_to_bytes

a = sys.argv[1:]
PORT = int(a[0] if a else os.environ.get('GAMEBOX_API_PORT', 8080))
DIR = a[1] if len(a) > 1 else os.environ.get('GAMEBOX_STUBS_DIR', '/tmp/gamebox-stubs')
stats, swarm = Counter(), {}  # swarm: info_hash -> {(ip, port): last seen}
BIND = os.environ.get('GAMEBOX_API_BIND', '127.0.0.1,10.77.0.1').split(',')

class H(BaseHTTPRequestHandler):
	def send(self, code, body, ctype='application/json'):
		if isinstance(body, str): body = body.encode()
		self.send_response(code)
		self.send_header('Content-Type', ctype)
		self.send_header('Content-Length', str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def file(self, name, ctype='application/json'):
		p = os.path.join(DIR, os.path.basename(name))
		if not os.path.isfile(p): return self.send(404, '{}')
		with open(p, 'rb') as f: self.send(200, f.read(), ctype)

	def do_POST(self):
		try: req = json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0)) or b'{}')
		except ValueError: req = {}
		data = req.get('data') or {}
		if self.path == '/mb/api':
			t = data.get('type')
			if t in ('init', 'update'): return self.file('catalog.json' if t == 'init' else 'update.json')
			return self.send(400, '{"error":"unknown type"}')
		if self.path.startswith('/stat/'):
			name, gid = self.path[6:], data.get('gameId')
			stats[name] += 1
			stats['%s/%s' % (name, gid)] += 1
			print('stat %s gameId=%s count=%d' % (name, gid, stats[name]), flush=True)
			return self.send(200, '{"code":0}')
		self.send(404, '{}')

	def do_GET(self):
		path, _, q = self.path.partition('?')
		if path == '/stats': return self.send(200, json.dumps(stats))
		if path.startswith('/files/'):
			n = path[7:]
			return self.file(n, 'application/vnd.android.package-archive' if n.endswith('.apk') else
				'image/png' if n.endswith('.png') else 'application/octet-stream')
		if path != '/announce': return self.send(404, '{}')
		p = dict((k, unquote_to_bytes(v)) for k, _, v in (x.partition('=') for x in q.split('&')))
		ih = p.get('info_hash')
		if not ih or 'port' not in p: return self.send(200, b'd14:failure reason11:bad requeste', 'text/plain')
		me, now = (self.client_address[0], int(p['port'])), time.time()
		peers = swarm.setdefault(ih, {})
		for k in [k for k, t in peers.items() if now - t > 120]: del peers[k]
		if p.get('event') == b'stopped': peers.pop(me, None)
		else: peers[me] = now
		out = b''.join(socket.inet_aton(i) + o.to_bytes(2, 'big') for i, o in peers if (i, o) != me)
		if p.get('event'): print('announce %s %s:%d event=%s -> %d peers' % (ih.hex(), *me, p['event'].decode(), len(out) // 6), flush=True)
		self.send(200, b'd8:intervali10e5:peers%d:%se' % (len(out), out), 'text/plain')

	def log_message(self, *a): pass

sv = [ThreadingHTTPServer((h, PORT), H) for h in BIND]
print('game API stand-in on %s port %d, data in %s' % (BIND, PORT, DIR), flush=True)
for v in sv[1:]: threading.Thread(target=v.serve_forever, daemon=True).start()
sv[0].serve_forever()
