// The session is the HttpOnly cookie plus this key, which must come back in X-Helmsman-Key.
const KEY = 'helmsman-key';
const status = document.getElementById('status');
const out = document.getElementById('out');
const logoutButton = document.getElementById('logout');

async function api(method, path, body) {
    const headers = { 'X-Helmsman-CSRF': '1' };
    const key = localStorage.getItem(KEY);
    if (key) headers['X-Helmsman-Key'] = key;
    if (body !== undefined) headers['Content-Type'] = 'application/json';
    const res = await fetch(path, { method, headers, body: body === undefined ? undefined : JSON.stringify(body) });
    const text = await res.text();
    if (!res.ok) throw new Error(res.status + ' ' + text);
    return text ? JSON.parse(text) : null;
}

async function login() {
    const token = location.hash.slice(1);
    if (token) {
        // The link works once; drop it from the address bar.
        history.replaceState(null, '', '/login');
        const signIn = await api('POST', '/api/auth/login', { token });
        localStorage.setItem(KEY, signIn.key);
    }
    const me = await api('GET', '/api/auth/me');
    status.textContent = 'Signed in as ' + me.name + ' (' + me.role + ').';
    logoutButton.hidden = false;
}

logoutButton.onclick = async () => {
    try {
        await api('POST', '/api/auth/logout');
        localStorage.removeItem(KEY);
        logoutButton.hidden = true;
        status.textContent = 'Signed out.';
    } catch (e) {
        status.textContent = 'Sign-out failed: ' + e.message;
    }
};

async function main() {
    if (location.pathname === '/login') return login();
    const page = location.pathname.match(/^\/dashboard\/([^/]+)\/(audit|lag-spikes|players\/[^/]+)\/?$/);
    if (!page) {
        status.textContent = 'Sign in with /helmsman login on the server.';
        return;
    }
    const what = page[2] === 'audit' ? 'audit-logs' : page[2];
    const data = await api('GET', '/api/servers/' + page[1] + '/' + what + location.search);
    status.textContent = page[2];
    out.textContent = JSON.stringify(data, null, 2);
}

main().catch(e => { status.textContent = 'Error: ' + e.message; });
