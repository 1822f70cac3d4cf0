// Stand-in for the bundled backend, a server this repository does not have. It answers only
// requests whose libretv_mobile cookie is the app's token: /api/status, a plain page at / and
// /api/proxy?url=U, which fetches U and tells in X-TV-AdFilter-Requested whether the request
// carried X-TV-AdFilter: 1.
'use strict';
const http = require('http');

module.exports = function start(token, port = 8876) {
  const server = http.createServer(async (request, response) => {
    const cookies = (request.headers.cookie || '').split(/;\s*/);
    if (!token || !cookies.includes('libretv_mobile=' + token)) {
      response.writeHead(401, { 'Content-Type': 'text/plain' });
      response.end('unauthorized');
      return;
    }
    const url = new URL(request.url, 'http://127.0.0.1');
    if (url.pathname === '/api/status') {
      response.writeHead(200, { 'Content-Type': 'application/json' });
      response.end(JSON.stringify({ ok: true, uptime: process.uptime() }));
    } else if (url.pathname === '/') {
      response.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
      response.end('<!doctype html><meta charset="utf-8"><title>tv</title><h1>tv</h1>');
    } else if (url.pathname === '/api/proxy') {
      const adFilter = request.headers['x-tv-adfilter'] === '1' ? '1' : '0';
      try {
        const target = new URL(url.searchParams.get('url'));
        if (target.protocol !== 'https:' && target.protocol !== 'http:') throw new Error('scheme');
        const upstream = await fetch(target, { redirect: 'follow' });
        const body = Buffer.from(await upstream.arrayBuffer());
        response.writeHead(upstream.status, {
          'Content-Type': upstream.headers.get('content-type') || 'application/octet-stream',
          'X-TV-AdFilter-Requested': adFilter,
        });
        response.end(body);
      } catch (error) {
        response.writeHead(502, { 'Content-Type': 'text/plain', 'X-TV-AdFilter-Requested': adFilter });
        response.end(String(error.message));
      }
    } else {
      response.writeHead(404, { 'Content-Type': 'text/plain' });
      response.end('not found');
    }
  });
  return server.listen(port, '127.0.0.1');
};
