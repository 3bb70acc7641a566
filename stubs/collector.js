// Stand-in for the family's collector server, which lies outside this project: it takes what
// ObservationService sends, POST /api/observations with "Authorization: Bearer <token>" and a JSON
// array of observations, keeps each observation once by its id and prints each new one.
// Usage: node stubs/collector.js PORT TOKEN
const http = require('http');

const [port, token] = process.argv.slice(2);
if (!port || !token) {
  console.error('usage: node stubs/collector.js PORT TOKEN');
  process.exit(2);
}
const kept = new Map();

http.createServer((request, response) => {
  if (request.method !== 'POST' || request.url !== '/api/observations') {
    response.writeHead(404).end();
    return;
  }
  if (request.headers.authorization !== `Bearer ${token}`) {
    response.writeHead(401).end();
    return;
  }
  let body = '';
  request.setEncoding('utf8');
  request.on('data', (part) => { body += part; });
  request.on('end', () => {
    let batch;
    try {
      batch = JSON.parse(body);
    } catch {
      batch = null;
    }
    if (!Array.isArray(batch)) {
      response.writeHead(400).end();
      return;
    }
    // The app sends a batch again under the same ids after any answer but 200.
    for (const observation of batch) {
      if (observation && !kept.has(observation.id)) {
        kept.set(observation.id, observation);
        console.log(JSON.stringify(observation));
      }
    }
    response.writeHead(200, { 'Content-Type': 'application/json' }).end(JSON.stringify({ kept: kept.size }));
  });
}).listen(Number(port), () => console.error(`collector listening on port ${port}`));
