// A one-page site: serves index.html on PORT.
const http = require('http');
const fs = require('fs');
const path = require('path');

const page = fs.readFileSync(path.join(__dirname, 'index.html'), 'utf8')
  .replace('{{name}}', process.env.DUKOI_PHONE_NAME || 'this phone');
http.createServer((req, res) => {
  res.writeHead(200, { 'content-type': 'text/html; charset=utf-8' });
  res.end(page);
}).listen(Number(process.env.PORT), () => console.log(`Serving on port ${process.env.PORT}`));
