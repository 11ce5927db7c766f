// Stand-in for the Dukoi agent, which this repo does not hold: a small working replacement
// (Node 20, built-ins only) that serves what the app calls on http://127.0.0.1:7070. It hosts
// the person's apps as real child processes, unpacks and deploys the bundled templates, keeps the
// paired computers, and reads pending pairing requests from pairing-requests.json in its home,
// which a computer (in tests: the test) writes. Cloudflare is not rebuilt: its login, quick links
// and domains are a plain stand-in whose state lives in the home.
import { spawn } from 'node:child_process';
import { createHash } from 'node:crypto';
import fs from 'node:fs';
import http from 'node:http';
import net from 'node:net';
import os from 'node:os';
import path from 'node:path';
import zlib from 'node:zlib';

const PORT = 7070;
const HOME = process.env.DUKOI_HOME || process.cwd();
const TEMPLATES = process.env.DUKOI_TEMPLATES || null;
const STATE = path.join(HOME, 'state.json');
const REQUESTS = path.join(HOME, 'pairing-requests.json');

const readJson = (file, fallback) => {
  try { return JSON.parse(fs.readFileSync(file, 'utf8')); } catch { return fallback; }
};
const state = readJson(STATE, { apps: {}, computers: [], cloudflare: { loggedIn: false, zone: null } });
const save = () => fs.writeFileSync(STATE, JSON.stringify(state, null, 2));
// Live processes, logs and CPU samples per app; not kept across agent restarts.
const live = {};

class Failure extends Error {
  constructor(status, message, extra = {}) { super(message); this.status = status; this.extra = extra; }
}

// --- templates: <id>.tgz archives holding package.json and the app's files ---

function untar(buffer) {
  const files = {};
  const data = zlib.gunzipSync(buffer);
  for (let at = 0; at + 512 <= data.length;) {
    const name = data.toString('utf8', at, at + 100).replace(/\0.*$/s, '');
    if (!name) break;
    const size = parseInt(data.toString('utf8', at + 124, at + 136).replace(/\0.*$/s, '').trim() || '0', 8);
    if (data[at + 156] === 48 || data[at + 156] === 0) files[name] = data.subarray(at + 512, at + 512 + size);
    at += 512 + Math.ceil(size / 512) * 512;
  }
  return files;
}

function templates() {
  if (!TEMPLATES || !fs.existsSync(TEMPLATES)) return [];
  return fs.readdirSync(TEMPLATES).filter((f) => f.endsWith('.tgz')).sort().map((f) => {
    const files = untar(fs.readFileSync(path.join(TEMPLATES, f)));
    const pkg = JSON.parse(files['package.json'].toString('utf8'));
    return { id: f.slice(0, -4), name: pkg.displayName || pkg.name, description: pkg.description || '', secret: pkg.dukoi?.secret, files };
  });
}

// --- apps ---

function wifiAddress() {
  for (const list of Object.values(os.networkInterfaces())) {
    for (const a of list || []) if (a.family === 'IPv4' && !a.internal) return a.address;
  }
  return '127.0.0.1';
}

function usage(name) {
  const run = live[name];
  const pid = run?.child?.pid;
  if (!pid) return { cpuPercent: null, memoryMb: null };
  try {
    const fields = fs.readFileSync(`/proc/${pid}/stat`, 'utf8').split(') ')[1].split(' ');
    const ticks = Number(fields[11]) + Number(fields[12]);
    const now = Date.now();
    const last = run.sample || { ticks: 0, at: run.startedAt };
    run.sample = { ticks, at: now };
    // A clock tick is 10 ms of CPU, so the share is ticks * 10 ms over the elapsed ms, in percent.
    const cpuPercent = now > last.at ? ((ticks - last.ticks) * 1000) / (now - last.at) : 0;
    const rss = /VmRSS:\s+(\d+)/.exec(fs.readFileSync(`/proc/${pid}/status`, 'utf8'));
    return { cpuPercent: Math.max(0, cpuPercent), memoryMb: rss ? Number(rss[1]) / 1024 : null };
  } catch {
    return { cpuPercent: null, memoryMb: null };
  }
}

function view(name) {
  const app = state.apps[name];
  return {
    name,
    state: app.state,
    restarts: app.restarts,
    lastExit: app.lastExit,
    startedAt: app.state === 'running' ? new Date(live[name].startedAt).toISOString() : null,
    ...usage(name),
    localUrl: `http://${wifiAddress()}:${app.port}`,
    publicUrl: app.publicUrl,
    domain: app.domain,
    template: app.template,
  };
}

function find(name) {
  if (!state.apps[name]) throw new Failure(404, `No app named ${name} on this phone.`);
  return state.apps[name];
}

function log(name, stream, text) {
  const run = (live[name] ||= { lines: [] });
  for (const line of text.split('\n')) {
    if (line === '') continue;
    run.lines.push(`${new Date().toISOString()} ${stream.padEnd(5)} ${line}`);
  }
  if (run.lines.length > 1000) run.lines.splice(0, run.lines.length - 1000);
}

function freePort() {
  return new Promise((resolve, reject) => {
    const server = net.createServer().listen(0, () => {
      const { port } = server.address();
      server.close(() => resolve(port));
    }).on('error', reject);
  });
}

function start(name) {
  const app = find(name);
  if (live[name]?.child) return;
  const dir = path.join(HOME, 'apps', name, 'current');
  const pkg = readJson(path.join(dir, 'package.json'), {});
  const child = spawn(process.execPath, [path.join(dir, pkg.main || 'index.js')], {
    cwd: dir,
    env: { ...process.env, ...app.env, PORT: String(app.port) },
    stdio: ['ignore', 'pipe', 'pipe'],
  });
  const run = (live[name] ||= { lines: [] });
  Object.assign(run, { child, startedAt: Date.now(), sample: null, stopping: false });
  Object.assign(app, { state: 'running', pid: child.pid });
  child.stdout.on('data', (d) => log(name, 'out', d.toString()));
  child.stderr.on('data', (d) => log(name, 'err', d.toString()));
  child.on('exit', (code, signal) => {
    run.child = null;
    // Apps ended by the agent's own shutdown stay wanted, and come back with the agent.
    if (closing) return;
    app.pid = null;
    if (run.stopping) app.state = 'stopped';
    else if (code === 0) Object.assign(app, { state: 'stopped', lastExit: 'exited cleanly' });
    else Object.assign(app, { state: 'crashed', lastExit: code !== null ? `exited with code ${code}` : `was killed by ${signal}` });
    log(name, 'agent', app.state === 'crashed' ? `App ${app.lastExit}` : 'App stopped');
    save();
    run.exited?.();
  });
  log(name, 'agent', `Starting ${name} on port ${app.port}`);
  save();
}

function stop(name) {
  const app = find(name);
  const run = live[name];
  if (!run?.child) {
    app.state = 'stopped';
    save();
    return Promise.resolve();
  }
  run.stopping = true;
  return new Promise((resolve) => {
    run.exited = () => { run.exited = null; resolve(); };
    run.child.kill('SIGTERM');
  });
}

async function deploy(id, env) {
  const template = templates().find((t) => t.id === id);
  if (!template) throw new Failure(404, `No template named ${id}.`);
  if (template.secret && !env[template.secret]) {
    throw new Failure(400, `${template.name} needs ${template.secret}.`, { hint: 'Paste the token, then deploy again.' });
  }
  const name = id;
  const folder = path.join(HOME, 'apps', name);
  if (state.apps[name]) {
    await stop(name);
    // The earlier deployment, its files here and its env below, is kept for rollback.
    fs.rmSync(path.join(folder, 'previous'), { recursive: true, force: true });
    fs.renameSync(path.join(folder, 'current'), path.join(folder, 'previous'));
  }
  for (const [file, data] of Object.entries(template.files)) {
    fs.mkdirSync(path.dirname(path.join(folder, 'current', file)), { recursive: true });
    fs.writeFileSync(path.join(folder, 'current', file), data);
  }
  const earlier = state.apps[name] || { restarts: 0, lastExit: null, publicUrl: null, domain: null, port: await freePort() };
  state.apps[name] = { ...earlier, template: id, env, previousEnv: earlier.env, state: 'stopped' };
  start(name);
  return view(name);
}

async function control(name, action) {
  const app = find(name);
  if (action === 'start') start(name);
  else if (action === 'stop') await stop(name);
  else if (action === 'restart') {
    await stop(name);
    app.restarts += 1;
    start(name);
  } else if (action === 'rollback') {
    const folder = path.join(HOME, 'apps', name);
    if (!fs.existsSync(path.join(folder, 'previous'))) throw new Failure(409, 'There is no earlier version to roll back to.');
    await stop(name);
    fs.rmSync(path.join(folder, 'current'), { recursive: true, force: true });
    fs.renameSync(path.join(folder, 'previous'), path.join(folder, 'current'));
    app.env = app.previousEnv;
    start(name);
  } else throw new Failure(404, `Unknown action ${action}.`);
  return view(name);
}

// --- Cloudflare stand-in ---

function domainStatus(loginUrl = null) {
  const domains = Object.entries(state.apps).filter(([, a]) => a.domain).map(([app, a]) => ({ app, hostname: a.domain }));
  return { loggedIn: state.cloudflare.loggedIn, zone: state.cloudflare.zone, loginUrl, domains };
}

function quickLink(name) {
  const app = find(name);
  const tag = createHash('sha256').update(`${name}:${app.port}`).digest('hex').slice(0, 8);
  Object.assign(app, { publicUrl: `https://${name}-${tag}.trycloudflare.com`, domain: null });
  save();
  return { app: view(name), publicUrl: app.publicUrl };
}

function pointDomain(name, hostname) {
  const app = find(name);
  if (!hostname) throw new Failure(400, 'Type a hostname first.');
  if (!state.cloudflare.loggedIn) throw new Failure(401, 'Log in to Cloudflare first.', { code: 'NEEDS_LOGIN' });
  // Without a zone from the login, the hostname's last two labels name it.
  state.cloudflare.zone ||= hostname.split('.').slice(-2).join('.');
  Object.assign(app, { publicUrl: `https://${hostname}`, domain: hostname });
  save();
  return { app: view(name), publicUrl: app.publicUrl };
}

function disconnect() {
  for (const app of Object.values(state.apps)) {
    if (app.domain) Object.assign(app, { domain: null, publicUrl: null });
  }
  state.cloudflare = { loggedIn: false, zone: null };
  save();
  return domainStatus();
}

// --- pairing: requests come from computers through pairing-requests.json ---

function pairing() {
  return { pending: readJson(REQUESTS, []), computers: state.computers };
}

function decide(key, approve) {
  const pending = readJson(REQUESTS, []);
  const request = pending.find((r) => r.publicKey === key);
  if (!request) throw new Failure(404, 'That request is gone.');
  fs.writeFileSync(REQUESTS, JSON.stringify(pending.filter((r) => r.publicKey !== key)));
  if (approve) {
    state.computers = state.computers.filter((c) => c.publicKey !== key);
    state.computers.push({ publicKey: key, name: request.name, pairedAt: new Date().toISOString() });
    save();
  }
  return { ok: true };
}

// --- HTTP ---

const routes = [
  ['GET', /^\/local\/apps$/, () => Object.keys(state.apps).map(view)],
  ['GET', /^\/local\/apps\/([^/]+)$/, (name) => (find(name), view(name))],
  ['POST', /^\/local\/apps\/([^/]+)\/(start|stop|restart|rollback)$/, (name, action) => control(name, action)],
  ['GET', /^\/local\/apps\/([^/]+)\/logs$/, (name, q) => (find(name), { lines: (live[name]?.lines || []).slice(-Number(q.get('lines') || 200)) })],
  ['POST', /^\/local\/apps\/([^/]+)\/expose$/, (name) => quickLink(name)],
  ['DELETE', /^\/local\/apps\/([^/]+)\/expose$/, (name) => {
    Object.assign(find(name), { publicUrl: null, domain: null });
    save();
    return { app: view(name) };
  }],
  ['POST', /^\/local\/apps\/([^/]+)\/domain$/, (name, q, body) => pointDomain(name, String(body.hostname || '').trim())],
  ['GET', /^\/local\/templates$/, () => templates().map(({ id, name, description, secret }) => ({ id, name, description, secret }))],
  ['POST', /^\/local\/templates\/([^/]+)\/deploy$/, async (id, q, body) => ({ app: await deploy(id, body.env || {}) })],
  ['GET', /^\/local\/phone$/, () => ({
    load: os.loadavg(),
    cpuCount: os.cpus().length,
    memory: { totalMb: os.totalmem() / 1048576, freeMb: os.freemem() / 1048576 },
  })],
  ['GET', /^\/local\/pairing$/, () => pairing()],
  ['POST', /^\/local\/pairing\/([^/]+)\/(approve|deny)$/, (key, action) => decide(key, action === 'approve')],
  ['DELETE', /^\/local\/computers\/([^/]+)$/, (key) => {
    state.computers = state.computers.filter((c) => c.publicKey !== key);
    save();
    return { ok: true };
  }],
  ['GET', /^\/local\/domain$/, () => domainStatus()],
  ['POST', /^\/local\/domain\/login$/, () => domainStatus(`http://127.0.0.1:${PORT}/local/domain/login/done`)],
  // The browser's part of the login: opening the link marks it done. ?zone= names the zone.
  ['GET', /^\/local\/domain\/login\/done$/, (q) => {
    state.cloudflare = { loggedIn: true, zone: q.get('zone') || state.cloudflare.zone || null };
    save();
    return domainStatus();
  }],
  ['DELETE', /^\/local\/domain$/, () => disconnect()],
];

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, `http://127.0.0.1:${PORT}`);
  let status = 200;
  let reply;
  try {
    const chunks = [];
    for await (const chunk of req) chunks.push(chunk);
    const body = chunks.length ? JSON.parse(Buffer.concat(chunks).toString('utf8')) : {};
    const route = routes.find(([method, pattern]) => method === req.method && pattern.test(url.pathname));
    if (!route) throw new Failure(404, `Nothing at ${req.method} ${url.pathname}.`);
    // Names arrive form-encoded, as Java's URLEncoder writes them.
    const params = route[1].exec(url.pathname).slice(1).map((p) => decodeURIComponent(p.replace(/\+/g, ' ')));
    reply = await route[2](...params, url.searchParams, body);
  } catch (e) {
    status = e.status || 500;
    reply = { message: e.message, ...(e.extra || {}) };
  }
  res.writeHead(status, { 'content-type': 'application/json' });
  res.end(JSON.stringify(reply));
});

// Apps that were running before the agent stopped come back; a process left over from a killed
// agent is ended first, so its port is free again.
for (const [name, app] of Object.entries(state.apps)) {
  if (app.pid) try { process.kill(app.pid, 'SIGKILL'); } catch {}
  const wasRunning = app.state === 'running';
  Object.assign(app, { state: 'stopped', pid: null });
  if (wasRunning) setTimeout(() => start(name), 200);
}

let closing = false;
const shutdown = () => {
  closing = true;
  for (const run of Object.values(live)) if (run.child) run.child.kill('SIGTERM');
  setTimeout(() => process.exit(0), 300);
};
process.on('SIGTERM', shutdown);
process.on('SIGINT', shutdown);

server.listen(PORT, '127.0.0.1', () => console.log(`dukoi agent (stand-in) on ${PORT}, home ${HOME}`));
