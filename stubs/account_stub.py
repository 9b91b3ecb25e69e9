#!/usr/bin/env python3
"""Stand-in for the account server (api.php) -- NOT the real sign-in and billing service.

A small local https server for tests and offline runs of the app, which reaches it through the
server field on the login screen (store.authServer = https://127.0.0.1:PORT/api.php). Python 3
standard library only. Every answer is worked out from the state it keeps in D/state.json:
accounts from signup (passwords stored as salted PBKDF2 hashes), session tokens, reset OTPs and
orders. It takes no payment: sp_status answers "not active" for every account, and sp_order makes
a checkout page on this server that never marks anything paid. Nothing here can make a plan active.

    python3 stubs/account_stub.py --port 8791 --dir /tmp/acct
        prints "ready" once it listens; runs until killed. On first start it makes D/cert.pem and
        D/key.pem (openssl, for 127.0.0.1 and localhost) and D/trust.p12 (keytool, store password
        "changeit"); the JVM running the app or tests trusts it with
        -Djavax.net.ssl.trustStore=D/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit
        Reset OTPs are printed on stdout ("OTP email CODE").
    --latest-code N --latest-name S   the newest app version the update check names (default 1)
    --min-code N                      builds below this are told the update is forced (default 0)

POST /api.php  JSON {"action": ...}, the bearer token in Authorization where a session is needed:
    signup, login, me, logout, forgot, reset, sp_plans, sp_status, sp_order, update
GET  /checkout/ORDER     the stand-in checkout page (no payment possible)
GET  /spay-return?order=ORDER   the page the app watches for; the order stays unpaid
"""
import argparse
import hashlib
import hmac
import html
import json
import os
import re
import secrets
import ssl
import subprocess
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

TOKEN_DAYS = 30
OTP_SECONDS = 10 * 60

# The plan catalogue the stand-in serves; prices are in rupees, features are the app's Plans ids.
PLANS = [
    {"id": 1, "name": "Silver", "price": 199, "days": 30, "features": [],
     "info": ["Voice aur chat assistant"]},
    {"id": 2, "name": "Gold", "price": 499, "days": 30, "features": ["doctor", "astro"],
     "info": ["AI Doctor", "AI Astrologer"]},
    {"id": 3, "name": "Diamond", "price": 3999, "days": 365,
     "features": ["doctor", "call", "astro", "website"], "info": ["Sab kuch, poore saal"]},
]
HOT = 2
FEATURE_NAMES = {"doctor": "AI Doctor", "call": "Call Assistant", "astro": "AI Astrologer",
                 "website": "Website Builder"}


def make_cert(d):
    """Makes the self-signed certificate and the PKCS12 trust store once."""
    cert, key, trust = (os.path.join(d, n) for n in ("cert.pem", "key.pem", "trust.p12"))
    if not (os.path.exists(cert) and os.path.exists(key)):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365",
                        "-keyout", key, "-out", cert, "-subj", "/CN=127.0.0.1",
                        "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost"],
                       check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        if os.path.exists(trust):
            os.remove(trust)
    if not os.path.exists(trust):
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "account-stub",
                        "-file", cert, "-keystore", trust, "-storetype", "PKCS12",
                        "-storepass", "changeit"],
                       check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return cert, key


class Store:
    """Accounts, tokens, OTPs and orders, saved to state.json after every change."""

    def __init__(self, path):
        self.path = path
        self.lock = threading.Lock()
        self.data = {"users": [], "tokens": {}, "otps": {}, "orders": []}
        if os.path.exists(path):
            with open(path) as f:
                self.data = json.load(f)

    def save(self):
        tmp = self.path + ".tmp"
        with open(tmp, "w") as f:
            json.dump(self.data, f)
        os.replace(tmp, self.path)

    def user_by(self, ident):
        ident = ident.strip().lower()
        digits = re.sub(r"\D", "", ident)[-10:]
        for u in self.data["users"]:
            if u["email"] == ident or (len(digits) == 10 and "@" not in ident and u["phone"] == digits):
                return u
        return None

    def user_of(self, token):
        """The user a live token belongs to, or None; an expired token is dropped."""
        t = self.data["tokens"].get(token)
        if not t:
            return None
        if t["exp"] < time.time():
            del self.data["tokens"][token]
            self.save()
            return None
        return next((u for u in self.data["users"] if u["id"] == t["uid"]), None)


def hash_pw(pw, salt):
    return hashlib.pbkdf2_hmac("sha256", pw.encode(), bytes.fromhex(salt), 100_000).hex()


def public(u):
    return {"name": u["name"], "email": u["email"], "phone": u["phone"]}


class Api:
    def __init__(self, store, args):
        self.s = store
        self.args = args

    def new_token(self, u):
        tok = secrets.token_hex(24)
        self.s.data["tokens"][tok] = {"uid": u["id"], "exp": time.time() + TOKEN_DAYS * 86400}
        return tok

    def handle(self, body, token, host):
        a = body.get("action", "")
        fn = getattr(self, "do_" + a, None) if re.fullmatch(r"[a-z_]+", a or "") else None
        if fn is None:
            return {"ok": False, "msg": "Anjaan action: " + str(a)}
        with self.s.lock:
            return fn(body, token, host)

    def need_user(self, token):
        u = self.s.user_of(token) if token else None
        return u, (None if u else {"ok": False, "expired": True,
                                   "msg": "Session khatam ho gaya, dobara login karo"})

    def do_signup(self, b, token, host):
        name = str(b.get("name", "")).strip()
        email = str(b.get("email", "")).strip().lower()
        phone = re.sub(r"\D", "", str(b.get("phone", "")))[-10:]
        pw = str(b.get("password", ""))
        if not name:
            return {"ok": False, "msg": "Naam likho"}
        if "@" not in email or "." not in email:
            return {"ok": False, "msg": "Sahi email likho"}
        if len(phone) != 10:
            return {"ok": False, "msg": "Mobile number 10 digit ka likho"}
        if len(pw) < 6:
            return {"ok": False, "msg": "Password kam se kam 6 akshar ka rakho"}
        if any(u["email"] == email for u in self.s.data["users"]):
            return {"ok": False, "msg": "Is email se account pehle se hai"}
        if any(u["phone"] == phone for u in self.s.data["users"]):
            return {"ok": False, "msg": "Is mobile se account pehle se hai"}
        salt = secrets.token_hex(16)
        u = {"id": len(self.s.data["users"]) + 1, "name": name, "email": email, "phone": phone,
             "salt": salt, "hash": hash_pw(pw, salt), "did": str(b.get("did", ""))}
        self.s.data["users"].append(u)
        tok = self.new_token(u)
        self.s.save()
        return {"ok": True, "msg": "Account ban gaya", "user": public(u), "token": tok}

    def do_login(self, b, token, host):
        ident = str(b.get("id", "")).strip()
        pw = str(b.get("password", ""))
        if not ident or not pw:
            return {"ok": False, "msg": "Email/mobile aur password dono likho"}
        u = self.s.user_by(ident)
        if u is None or not hmac.compare_digest(u["hash"], hash_pw(pw, u["salt"])):
            return {"ok": False, "msg": "Email/mobile ya password galat hai"}
        tok = self.new_token(u)
        self.s.save()
        return {"ok": True, "msg": "Login ho gaya", "user": public(u), "token": tok}

    def do_me(self, b, token, host):
        u, err = self.need_user(token)
        return err or {"ok": True, "msg": "", "user": public(u)}

    def do_logout(self, b, token, host):
        existed = self.s.data["tokens"].pop(token, None) is not None
        self.s.save()
        return {"ok": existed, "msg": "Logout ho gaya" if existed else "Session nahi mila"}

    def do_forgot(self, b, token, host):
        email = str(b.get("email", "")).strip().lower()
        if not email:
            return {"ok": False, "msg": "Email likho"}
        u = self.s.user_by(email)
        if u is None:
            return {"ok": False, "msg": "Is email se koi account nahi hai"}
        otp = "%06d" % secrets.randbelow(1_000_000)
        self.s.data["otps"][u["email"]] = {"otp": otp, "exp": time.time() + OTP_SECONDS}
        self.s.save()
        print("OTP %s %s" % (u["email"], otp), flush=True)
        return {"ok": True, "msg": "OTP bhej diya"}

    def do_reset(self, b, token, host):
        email = str(b.get("email", "")).strip().lower()
        otp = str(b.get("otp", "")).strip()
        pw = str(b.get("password", ""))
        rec = self.s.data["otps"].get(email)
        if rec is None or rec["exp"] < time.time() or not hmac.compare_digest(rec["otp"], otp):
            return {"ok": False, "msg": "OTP galat hai ya purana ho gaya"}
        if len(pw) < 6:
            return {"ok": False, "msg": "Password kam se kam 6 akshar ka rakho"}
        u = self.s.user_by(email)
        u["salt"] = secrets.token_hex(16)
        u["hash"] = hash_pw(pw, u["salt"])
        del self.s.data["otps"][email]
        # Every old session of this account ends with the password change.
        for t in [t for t, v in self.s.data["tokens"].items() if v["uid"] == u["id"]]:
            del self.s.data["tokens"][t]
        self.s.save()
        return {"ok": True, "msg": "Password badal gaya, ab login karo"}

    def do_sp_plans(self, b, token, host):
        out = []
        for p in PLANS:
            out.append({"id": p["id"], "name": p["name"], "price": p["price"], "days": p["days"],
                        "cur": "INR", "info": p["info"], "upgrade": False,
                        "list": [{"n": n, "on": k in p["features"]} for k, n in FEATURE_NAMES.items()]})
        return {"ok": True, "msg": "", "hot": HOT, "plans": out}

    def do_sp_status(self, b, token, host):
        u, err = self.need_user(token)
        # The stand-in takes no payment, so no account ever has an active plan.
        return err or {"ok": True, "msg": "", "active": False, "now": int(time.time())}

    def do_sp_order(self, b, token, host):
        u, err = self.need_user(token)
        if err:
            return err
        p = next((p for p in PLANS if p["id"] == b.get("plan_id")), None)
        if p is None:
            return {"ok": False, "msg": "Ye plan nahi mila"}
        oid = secrets.token_hex(8)
        self.s.data["orders"].append({"id": oid, "uid": u["id"], "plan": p["id"],
                                      "amount": p["price"], "status": "unpaid", "at": int(time.time())})
        self.s.save()
        return {"ok": True, "msg": "", "url": "https://%s/checkout/%s" % (host, oid)}

    def do_update(self, b, token, host):
        try:
            mine = int(b.get("vc", 0))
        except (TypeError, ValueError):
            mine = 0
        latest = self.args.latest_code
        return {"ok": True, "msg": "", "vc": latest, "name": self.args.latest_name or str(latest),
                "url": "https://%s/download" % host, "notes": "Stand-in update check",
                "force": mine < self.args.min_code}


def page(title, body):
    return ("<!doctype html><html><head><meta charset='utf-8'><meta name='viewport' "
            "content='width=device-width'><title>%s</title></head><body style='font-family:sans-serif;"
            "padding:20px'><h2>%s</h2>%s<p><small>Stand-in account server: no payment is taken "
            "and no plan is ever activated here.</small></p></body></html>"
            % (html.escape(title), html.escape(title), body)).encode()


def make_handler(api):
    class H(BaseHTTPRequestHandler):
        def log_message(self, fmt, *a):
            sys.stderr.write("account_stub: " + (fmt % a) + "\n")

        def send(self, code, data, ctype):
            self.send_response(code)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_POST(self):
            if urlparse(self.path).path != "/api.php":
                # Like a web host, any other path gets an HTML error page rather than JSON.
                return self.send(404, page("Not found", ""), "text/html; charset=utf-8")
            n = int(self.headers.get("Content-Length") or 0)
            try:
                body = json.loads(self.rfile.read(n) or b"{}")
                if not isinstance(body, dict):
                    raise ValueError
            except ValueError:
                return self.send(400, b'{"ok":false,"msg":"Galat JSON"}', "application/json")
            auth = self.headers.get("Authorization", "")
            token = auth[7:].strip() if auth.startswith("Bearer ") else ""
            host = self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port
            out = api.handle(body, token, host)
            self.send(200, json.dumps(out).encode(), "application/json")

        def do_GET(self):
            u = urlparse(self.path)
            m = re.fullmatch(r"/checkout/([0-9a-f]+)", u.path)
            if m:
                with api.s.lock:
                    o = next((o for o in api.s.data["orders"] if o["id"] == m.group(1)), None)
                if o is None:
                    return self.send(404, page("Order nahi mila", ""), "text/html; charset=utf-8")
                p = next(p for p in PLANS if p["id"] == o["plan"])
                body = ("<p>Plan: <b>%s</b> &mdash; &#8377;%s / %d din</p><p>Order: %s &mdash; status: "
                        "<b>%s</b></p><p><a href='/spay-return?order=%s'>Wapas app me</a></p>"
                        % (html.escape(p["name"]), p["price"], p["days"], o["id"], o["status"], o["id"]))
                return self.send(200, page("Checkout (stand-in)", body), "text/html; charset=utf-8")
            if u.path == "/spay-return":
                oid = parse_qs(u.query).get("order", [""])[0]
                with api.s.lock:
                    o = next((o for o in api.s.data["orders"] if o["id"] == oid), None)
                st = o["status"] if o else "unknown"
                return self.send(200, page("Payment status", "<p>Order %s: <b>%s</b></p>"
                                           % (html.escape(oid), st)), "text/html; charset=utf-8")
            if u.path == "/download":
                return self.send(200, page("Download (stand-in)", "<p>No build is served here.</p>"),
                                 "text/html; charset=utf-8")
            self.send(404, page("Not found", ""), "text/html; charset=utf-8")

    return H


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--port", type=int, default=8791)
    ap.add_argument("--dir", required=True)
    ap.add_argument("--latest-code", type=int, default=1)
    ap.add_argument("--latest-name", default="")
    ap.add_argument("--min-code", type=int, default=0)
    args = ap.parse_args()
    os.makedirs(args.dir, exist_ok=True)
    cert, key = make_cert(args.dir)
    api = Api(Store(os.path.join(args.dir, "state.json")), args)
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(api))
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True)
    print("ready", flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
