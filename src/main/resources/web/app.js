'use strict';
const $ = id => document.getElementById(id);
const TZ = -new Date().getTimezoneOffset();
const AUTH = new Error('signed out');
let seq = 0;

function el(tag, props, ...kids) {
    const e = Object.assign(document.createElement(tag), props);
    for (const k of kids) if (k != null) e.append(k instanceof Node ? k : String(k));
    return e;
}
const link = (href, text) => el('a', {href}, text);
const pl = (uuid, name) => link('#/player/' + uuid, name || uuid);
const rl = id => link('#/reward/' + id, '#' + id);
const h = (n, text) => el('h' + n, {}, text);
function table(heads, rows, className) {
    if (!rows.length) return el('p', {className: 'muted'}, 'None');
    return el('table', {className: className || ''},
        el('thead', {}, el('tr', {}, ...heads.map(x => el('th', {}, x)))),
        el('tbody', {}, ...rows.map(r => el('tr', {}, ...r.map(c => el('td', {}, c))))));
}
const kv = pairs => el('table', {}, ...pairs.map(([k, v]) => el('tr', {}, el('th', {}, k), el('td', {}, v))));

function dur(ms) {
    const m = Math.floor(ms / 60000);
    return Math.floor(m / 60) + 'h ' + m % 60 + 'm';
}
const ticks = t => dur(t * 50);
const dt = ms => ms ? new Date(ms).toLocaleString() : '—';
const hm = ms => new Date(ms).toLocaleTimeString([], {hour: '2-digit', minute: '2-digit'});
const yn = b => b ? 'yes' : 'no';
const lines = a => a.length ? a.join('\n') : '—';
const size = b => b < 0 ? 'unknown' : b >= 1048576 ? (b / 1048576).toFixed(1) + ' MB' : (b / 1024).toFixed(1) + ' KB';

async function api(path) {
    const r = await fetch(path, {credentials: 'same-origin'});
    if (r.status === 401) {
        showLogin();
        throw AUTH;
    }
    if (!r.ok) throw new Error(r.status === 404 ? 'Not found'
        : r.status === 429 ? 'Too many requests, wait a minute' : 'Request failed (' + r.status + ')');
    return r.json();
}
const post = (path, body) => fetch(path, {method: 'POST', credentials: 'same-origin',
    headers: {'Content-Type': 'application/json'}, body: JSON.stringify(body)});
const fail = e => { if (e !== AUTH) $('err').textContent = e.message; };
const run = fn => () => fn().catch(fail);

function showLogin() {
    seq++;
    $('view').replaceChildren();
    $('loginErr').textContent = '';
    $('app').hidden = true;
    $('login').hidden = false;
}

async function start() {
    try {
        $('user').textContent = (await api('/api/me')).user;
    } catch (e) {
        if (e !== AUTH) {
            showLogin();
            $('loginErr').textContent = e.message;
        }
        return;
    }
    $('login').hidden = true;
    $('app').hidden = false;
    route();
}

async function route() {
    const my = ++seq;
    $('err').textContent = '';
    try {
        const s = location.hash.slice(2), i = s.indexOf('/');
        const view = VIEWS[i < 0 ? s : s.slice(0, i)] || overview;
        const nodes = await view(i < 0 ? '' : decodeURIComponent(s.slice(i + 1)));
        if (my === seq) $('view').replaceChildren(...nodes);
    } catch (e) {
        if (my !== seq) return;
        $('view').replaceChildren();
        fail(e);
    }
}

function playerTable(rows) {
    return table(['Player', 'Playtime', 'AFK', 'Artificial', 'Last seen', 'First join', 'Streak'],
        rows.map(p => [pl(p.uuid, p.nickname), ticks(p.playtime), ticks(p.afk), ticks(p.artificial),
            dt(p.lastSeen), dt(p.firstJoin), p.relativeStreak]));
}

const DAYS = ['Sun', 'Mon', 'Tue', 'Wed', 'Thu', 'Fri', 'Sat'];

async function overview() {
    const d = await api('/api/overview'), j = d.journal;
    // heat slot 0 is Thursday 00:00 UTC; shift by the local offset, then sum per weekday and hour
    const grid = DAYS.map(() => Array(24).fill(0)), shift = Math.round(TZ / 15);
    j.heat.forEach((n, i) => {
        const s = ((i + shift) % 672 + 672) % 672;
        grid[(4 + Math.floor(s / 96)) % 7][Math.floor(s % 96 / 4)] += n;
    });
    const hours = [...Array(24).keys()];
    return [
        h(2, 'Overview'),
        kv([['Players', d.players], ['Total playtime', ticks(d.totalPlaytime)], ['AFK', ticks(d.totalAfk)],
            ['Artificial', ticks(d.totalArtificial)], ['Database', d.database.type + ', ' + size(d.database.bytes)]]),
        h(3, 'Top 10'), playerTable(d.top),
        h(3, 'Last 30 days'),
        kv([['Sessions', j.sessions], ['Total session time', dur(j.totalMs)], ['Average session', dur(j.avgMs)],
            ['Longest session', dur(j.longestMs) + (j.longestBy ? ' by ' + j.longestBy : '') + ', ' + dt(j.longestAt)],
            ['AFK', dur(j.afkMs)], ['Active players', j.activePlayers], ['New players', j.newPlayers],
            ['Peak players', j.peakPlayers + ' at ' + dt(j.peakAt)]]),
        h(4, 'Session lengths'),
        table(['<5m', '5-15m', '15-30m', '30-60m', '1-2h', '2-4h', '≥4h'], [j.lengths], 'num'),
        h(4, 'Sessions started by weekday and hour (local time)'),
        table(['', ...hours, 'Total'], [1, 2, 3, 4, 5, 6, 0].map(w =>
            [DAYS[w], ...grid[w], grid[w].reduce((a, b) => a + b, 0)]), 'num'),
        h(4, 'Per day'),
        table(['Date (UTC)', 'Players', 'Online time'], d.activity.map((a, i) =>
            [new Date(a.day).toISOString().slice(0, 10), a.players, dur(j.onlinePerDay[i])]))
    ];
}

async function players() {
    const q = el('input', {type: 'search', placeholder: 'Search nickname'});
    const sort = el('select', {}, ...['nickname', 'playtime', 'afk', 'artificial', 'lastSeen', 'firstJoin', 'streak']
        .map(s => el('option', {value: s}, s)));
    sort.value = 'playtime';
    const dir = el('select', {}, el('option', {value: 'desc'}, 'descending'), el('option', {value: 'asc'}, 'ascending'));
    const prev = el('button', {type: 'button'}, 'Previous'), next = el('button', {type: 'button'}, 'Next');
    const info = el('span'), list = el('div'), online = el('div');
    let page = 0, timer;
    const load = async () => {
        const d = await api('/api/players?' + new URLSearchParams(
            {search: q.value, sort: sort.value, dir: dir.value, page, size: 25}));
        const pages = Math.max(1, Math.ceil(d.total / d.size));
        info.textContent = `Page ${d.page + 1} of ${pages} (${d.total} players)`;
        prev.disabled = d.page <= 0;
        next.disabled = d.page + 1 >= pages;
        list.replaceChildren(playerTable(d.rows));
    };
    const reset = () => { page = 0; run(load)(); };
    q.addEventListener('input', () => { clearTimeout(timer); timer = setTimeout(reset, 300); });
    sort.addEventListener('change', reset);
    dir.addEventListener('change', reset);
    prev.addEventListener('click', () => { page--; run(load)(); });
    next.addEventListener('click', () => { page++; run(load)(); });
    const o = await api('/api/players/online?tz=' + TZ);
    online.append(h(3, 'Online now'),
        table(['Player', 'Since', 'For'], o.now.map(p => [pl(p.uuid, p.nickname), dt(p.since), dur(Date.now() - p.since)])),
        h(3, 'Seen today'),
        table(['Player', 'Last online'], o.today.map(p => [pl(p.uuid, p.nickname), dt(p.lastOnline)])));
    await load();
    return [h(2, 'Players'), online, h(3, 'All players'), el('div', {className: 'bar'}, q, sort, dir, prev, next, info), list];
}

async function player(uuid) {
    const id = encodeURIComponent(uuid), p = await api('/api/player/' + id);
    const ivs = (list, login) => list.filter(v => v.session === login)
        .map(v => hm(v.start) + '–' + (v.end > v.start ? hm(v.end) : 'open')).join(', ');
    const days = el('select', {}, ...[[7, '7 days'], [30, '30 days'], [90, '90 days'], [0, 'all']]
        .map(([v, t]) => el('option', {value: v}, t)));
    days.value = '30';
    const daily = el('div');
    const loadDaily = async () => {
        const d = await api(`/api/player/${id}/daily?days=${days.value}&tz=${TZ}`);
        daily.replaceChildren(table(['Date', 'Playtime', 'AFK'],
            d.days.map(x => [new Date(x.day).toLocaleDateString(), dur(x.playtime), dur(x.afk)])));
    };
    days.addEventListener('change', run(loadDaily));
    await loadDaily();
    return [
        h(2, p.nickname),
        kv([['UUID', p.uuid], ['Playtime', ticks(p.playtime)], ['AFK', ticks(p.afk)], ['Artificial', ticks(p.artificial)],
            ['Last seen', dt(p.lastSeen)], ['First join', dt(p.firstJoin)],
            ['Join streak', p.relativeStreak], ['Absolute join streak', p.absoluteStreak]]),
        h(3, 'Daily activity'), el('div', {className: 'bar'}, days), daily,
        h(3, 'Goals'),
        table(['Goal', 'Completed', 'Received', 'Received at'], p.goals.map(g =>
            [link('#/goal/' + encodeURIComponent(g.name), g.name), g.completedAt, yn(g.received), g.receivedAt])),
        h(3, 'Received rewards'),
        table(['Reward', 'Joins', 'At'], p.receivedRewards.map(r => [rl(r.rewardId), r.joins, r.at])),
        h(3, 'Pending rewards'),
        table(['Reward', 'Joins', 'Created', 'Expired'], p.pendingRewards.map(r => [rl(r.rewardId), r.joins, r.at, yn(r.expired)])),
        h(3, 'Recent sessions'),
        table(['Login', 'Logout', 'Length', 'AFK', 'Vanished'], p.sessions.map(s => {
            const open = s.logout <= s.login;
            return [dt(s.login), open ? 'open' : dt(s.logout), dur((open ? Date.now() : s.logout) - s.login),
                ivs(p.afkIntervals, s.login), ivs(p.vanishIntervals, s.login)];
        }))
    ];
}

async function goals() {
    const d = await api('/api/goals');
    return [h(2, 'Goals'), table(['Goal', 'Configured', 'Active', 'Repeatable', 'Required time', 'Completed', 'Players'],
        d.goals.map(g => [link('#/goal/' + encodeURIComponent(g.name), g.name), yn(g.configured), yn(g.active),
            yn(g.repeatable), g.configured && g.time != null ? ticks(g.time) : '—', g.completed, g.players]))];
}

async function goal(name) {
    const g = await api('/api/goal/' + encodeURIComponent(name));
    const rows = [['Configured', yn(g.configured)]];
    if (g.configured) rows.push(['Active', yn(g.active)], ['Repeatable', yn(g.repeatable)],
        ['Per-player check', yn(g.perPlayerCheck)], ['Offline rewards', yn(g.offlineRewards)],
        ['Required time', g.time == null ? '—' : ticks(g.time)], ['Required permissions', lines(g.requiredPermissions)],
        ['Placeholder conditions', lines(g.placeholderConditions)], ['Reward commands', lines(g.rewardCommands)],
        ['Reward permissions', lines(g.rewardPermissions)], ['Message', g.message], ['Sound', g.sound],
        ['Check every', g.checkEvery], ['Cron', yn(g.usingCron)], ['Next check', dt(g.nextCheck)],
        ['Schedule', g.checkText || '—']);
    rows.push(['Completed', g.completed], ['Players', g.players]);
    return [h(2, 'Goal ' + g.name), kv(rows), h(3, 'Completions'),
        table(['Player', 'At'], g.completions.map(c => [pl(c.uuid, c.nickname), c.at]))];
}

async function rewards() {
    const d = await api('/api/rewards');
    return [h(2, 'Rewards'),
        table(['Reward', 'Joins', 'Configured', 'Repeatable', 'Received', 'Players', 'Pending'], d.rewards.map(r =>
            [rl(r.id), r.joins, yn(r.configured), yn(r.repeatable), r.received, r.players, r.pending])),
        h(3, 'Pending'),
        table(['Player', 'Reward', 'Joins', 'Created'], d.pending.map(p => [pl(p.uuid, p.nickname), rl(p.rewardId), p.joins, p.at]))];
}

async function reward(id) {
    const r = await api('/api/reward/' + encodeURIComponent(id));
    const rows = [['Configured', yn(r.configured)]];
    if (r.configured) rows.push(['Joins', r.joins], ['Single join', yn(r.singleJoin)], ['Repeatable', yn(r.repeatable)],
        ['Commands', lines(r.commands)], ['Permissions', lines(r.permissions)], ['Message', r.message],
        ['Sound', r.sound], ['Description', r.description], ['Reward description', r.rewardDescription],
        ['Icon', r.icon + (r.glint ? ' (glint)' : '')]);
    rows.push(['Received', r.received], ['Players', r.players], ['Pending', r.pending]);
    const who = list => table(['Player', 'Joins', 'At'], list.map(x => [pl(x.uuid, x.nickname), x.joins, x.at]));
    return [h(2, 'Reward #' + r.id), kv(rows), h(3, 'Receivers'), who(r.receivers), h(3, 'Waiting'), who(r.waiting)];
}

const VIEWS = {overview, players, player, goals, goal, rewards, reward};

$('login').addEventListener('submit', async e => {
    e.preventDefault();
    const f = e.target.elements, msg = $('loginErr');
    msg.textContent = '';
    if (!f.username.value || !f.password.value) {
        msg.textContent = 'Enter a username and password';
        return;
    }
    let r;
    try {
        r = await post('/api/auth/login', {username: f.username.value, password: f.password.value});
    } catch {
        msg.textContent = 'Server unreachable';
        return;
    }
    if (r.ok) {
        e.target.reset();
        return start();
    }
    const err = (await r.json().catch(() => ({}))).error;
    msg.textContent = r.status === 401 ? 'Wrong username or password'
        : err === 'locked' ? 'Too many failed attempts: account locked for a few minutes'
        : r.status === 429 ? 'Too many requests, wait a minute'
        : r.status === 400 ? 'Enter a username and password' : 'Sign-in failed (' + r.status + ')';
});
$('logout').addEventListener('click', async () => {
    await post('/api/auth/logout').catch(() => {});
    showLogin();
});
window.addEventListener('hashchange', () => { if (!$('app').hidden) route(); });
start();
