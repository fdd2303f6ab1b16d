#!/usr/bin/env python3
"""Stand-in for the app's API server (the real one can't be had here); answers /api/v1/... on
127.0.0.1 with the JSON shapes the app reads, computed from its state.

It is also the SMS gateway's stand-in: OTP codes are printed to stderr (env STUB_OTP fixes the code).

Usage: python3 stubs/server.py [--port N]   (default 8765; 0 = any free port)
Prints one line "listening on PORT" to stdout once bound, then serves until killed.
State is an in-memory copy of seed.json (next to this file); nothing is written back.
Set STUB_LOG=1 to log requests to stderr.

Adding a route (each area of the app in a module stubs/api_AREA.py that does `from server import *`,
with its seed data in stubs/seed_AREA.json; both are loaded at start):
    @route("GET", r"users/(?P<username>[^/]+)/follow")
    def follow(req, user, username): ...
The pattern is matched against the path after /api/v1/ (no leading slash, whole match).
Patterns starting with "auth/" are public (user is None); all others need a Bearer token.
req.body (JSON object, or the multipart fields), req.query, req.files, req.headers.
Return obj (sent as 200) or (status, obj); raise Fail(...) for an error response.
"""
import argparse
import copy
import email.parser
import email.policy
import importlib
import json
import os
import random
import re
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

PREFIX = "/api/v1/"
SEED = Path(__file__).with_name("seed.json")

STATE = {}    # loaded from seed.json in main(); all handlers run under LOCK
TOKENS = {}   # token -> user id
OTPS = {}     # phone -> pending code
LOCK = threading.RLock()
ROUTES = []   # (method, compiled regex, handler, needs_auth)
MEDIA = {}    # uploaded file name -> (content type, bytes), served by GET media/NAME


class Fail(Exception):
    """An error response: Fail(404, "...") or Fail(422, "...", field=["..."])."""
    def __init__(self, status, message, **errors):
        super().__init__(message)
        self.status, self.body = status, {"message": message}
        if errors:
            self.body["errors"] = errors


def invalid(field, message):
    """422 with a single field error; the app shows errors[first key][0]."""
    return Fail(422, message, **{field: [message]})


def route(method, pattern):
    def register(fn):
        ROUTES.append((method, re.compile(pattern), fn, not pattern.startswith("auth/")))
        return fn
    return register


class Request:
    def __init__(self, method, path, query, headers, body, files):
        self.method, self.path, self.query, self.headers = method, path, query, headers
        self.body = body      # dict: parsed JSON object, or multipart/urlencoded fields
        self.files = files    # {field: [{"filename", "content_type", "data": bytes}, ...]}


def parse_body(ctype, raw):
    """Returns (body dict, files dict) for a JSON, multipart or urlencoded body."""
    if not raw.strip():
        return {}, {}
    if ctype.startswith("multipart/form-data"):
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + raw)
        body, files = {}, {}
        for part in msg.iter_parts():
            name = part.get_param("name", header="content-disposition")
            data = part.get_payload(decode=True) or b""
            if part.get_filename() is not None:
                files.setdefault(name, []).append({"filename": part.get_filename(),
                                                   "content_type": part.get_content_type(), "data": data})
            else:
                body[name] = data.decode("utf-8", "replace")
        return body, files
    if ctype.startswith("application/x-www-form-urlencoded"):
        return {k: v[-1] for k, v in parse_qs(raw.decode(), keep_blank_values=True).items()}, {}
    try:
        body = json.loads(raw)
    except ValueError:
        raise Fail(400, "بدنهٔ درخواست JSON معتبر نیست.")
    if not isinstance(body, dict):
        raise Fail(400, "بدنهٔ درخواست باید یک شیء JSON باشد.")
    return body, {}


class Handler(BaseHTTPRequestHandler):
    def handle_any(self):
        url = urlsplit(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            if not url.path.startswith(PREFIX):
                raise Fail(404, "یافت نشد.")
            sub = url.path[len(PREFIX):]
            match = [(fn, m, auth) for meth, rx, fn, auth in ROUTES
                     if (m := rx.fullmatch(sub)) and meth == self.command]
            if not match:
                raise Fail(404, "یافت نشد.")
            fn, m, auth = match[0]
            user = None
            if auth:
                h = self.headers.get("Authorization", "")
                uid = TOKENS.get(h[7:].strip()) if h.startswith("Bearer ") else None
                user = find_user(id=uid) if uid is not None else None
                if user is None:
                    raise Fail(401, "Unauthenticated.")
            body, files = parse_body(self.headers.get("Content-Type", ""), raw)
            query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
            req = Request(self.command, sub, query, self.headers, body, files)
            with LOCK:
                out = fn(req, user, **m.groupdict())
            status, obj = out if isinstance(out, tuple) else (200, out)
        except Fail as e:
            status, obj = e.status, e.body
        except Exception as e:  # a bug in a route: answer 500, keep serving
            import traceback
            traceback.print_exc()
            status, obj = 500, {"message": "خطای سرور: %s" % e}
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        """GET media/NAME answers the stored file without a token, as a file host would; every other GET goes to the JSON routes."""
        m = re.fullmatch(re.escape(PREFIX) + r"media/([\w.-]+)", urlsplit(self.path).path)
        f = MEDIA.get(m.group(1)) if m else None
        if f is None:
            return self.handle_any()
        self.send_response(200)
        self.send_header("Content-Type", f[0])
        self.send_header("Content-Length", str(len(f[1])))
        self.end_headers()
        self.wfile.write(f[1])

    do_POST = do_PUT = do_PATCH = do_DELETE = handle_any

    def log_message(self, fmt, *args):
        if os.environ.get("STUB_LOG") == "1":
            sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))


# ---------------------------------------------------------------- helpers over STATE

def next_id(rows):
    return max((r["id"] for r in rows), default=0) + 1


def keep_media(req, name, f):
    """Keeps an uploaded file in MEDIA under name and answers the full URL it is served at."""
    MEDIA[name] = (f["content_type"], f["data"])
    return "http://%s%smedia/%s" % (req.headers.get("Host", "127.0.0.1"), PREFIX, name)


def find_user(**by):
    """find_user(id=1) / find_user(username="sara"): first user whose fields all match, or None."""
    return next((u for u in STATE["users"] if all(u.get(k) == v for k, v in by.items())), None)


def public_user(u):
    """The user shape for other people's eyes (lists, profiles)."""
    return {k: u.get(k) for k in ("id", "username", "name", "avatar", "bio", "streak", "is_private")}


def me_json(u):
    unread_n = sum(1 for n in STATE["notifications"] if n["user_id"] == u["id"] and not n.get("read"))
    unread_m = sum(1 for m in STATE.get("messages", []) if m.get("to_id") == u["id"] and not m.get("read"))
    return {**{k: u.get(k) for k in ("id", "username", "name", "avatar", "bio", "coins", "streak",
                                     "best_streak", "is_admin", "is_private", "comments_off_posts", "comments_off_stories")},
            "unread_notifications": unread_n, "unread_messages": unread_m}


def follow_state(viewer, u):
    """How viewer follows u: "none", "following" or "pending_sent" (a request to a private account)."""
    f = next((f for f in STATE["follows"] if f["follower_id"] == viewer["id"] and f["followee_id"] == u["id"]), None)
    return "none" if f is None else ("following" if f["status"] == "accepted" else "pending_sent")


def can_see(viewer, u):
    """A private account's posts and stories show to itself and its accepted followers only."""
    return viewer["id"] == u["id"] or not u.get("is_private") or follow_state(viewer, u) == "following"


def post_json(p, viewer):
    """The one post shape every route answers with."""
    author = find_user(id=p["user_id"])
    likers = [l["user_id"] for l in STATE["likes"] if l["post_id"] == p["id"]]
    liker = find_user(id=likers[-1]) if likers else None
    return {"id": p["id"], "body": p["body"], "images": p.get("images", []), "created_at": p["created_at"],
            "user": public_user(author),
            "likes": len(likers), "liked": viewer["id"] in likers,
            "comments": sum(1 for c in STATE["comments"] if c["post_id"] == p["id"]),
            "saved": any(x["user_id"] == viewer["id"] and x["post_id"] == p["id"] for x in STATE["saves"]),
            "comments_open": p.get("comments_open", True),
            "comments_off": p.get("comments_off", False),
            "liked_by": {"name": liker["name"], "avatar": liker["avatar"]} if liker else None}


def find_post(pid, viewer):
    """The post with id pid that viewer may see, else a 404."""
    p = next((p for p in STATE["posts"] if p["id"] == int(pid)), None)
    if p is None or not can_see(viewer, find_user(id=p["user_id"])):
        raise Fail(404, "پست پیدا نشد.")
    return p


def now_iso():
    return time.strftime("%Y-%m-%dT%H:%M:%S+00:00", time.gmtime())


def page(rows, req, per=10):
    """rows cut to ?page=N (from 1), with the meta the app reads."""
    n = max(1, int(req.query.get("page") or 1))
    last = max(1, -(-len(rows) // per))
    return {"data": rows[(n - 1) * per:n * per], "meta": {"current_page": n, "last_page": last, "total": len(rows)}}


def issue_token(u):
    token = secrets.token_hex(32)
    TOKENS[token] = u["id"]
    return token


def text(req, field):
    v = req.body.get(field)
    return "" if v is None else str(v).strip()


# ---------------------------------------------------------------- auth (public)

@route("POST", r"auth/otp/send")
def otp_send(req, user):
    phone = text(req, "phone")
    if not (phone.isdigit() and len(phone) >= 10 and phone.startswith("09")):
        raise invalid("phone", "شماره موبایل معتبر نیست.")
    code = os.environ.get("STUB_OTP") or "%05d" % random.randint(0, 99999)
    OTPS[phone] = code
    print("SMS to %s: code %s" % (phone, code), file=sys.stderr, flush=True)
    return {"message": "کد تأیید ارسال شد.", "resend_after_seconds": 60}


@route("POST", r"auth/otp/verify")
def otp_verify(req, user):
    phone, code = text(req, "phone"), text(req, "code")
    if not code or OTPS.get(phone) != code:
        raise invalid("code", "کد تأیید نادرست است.")
    del OTPS[phone]
    u = find_user(phone=phone)
    if u is None:
        base = name = "user" + phone[-4:]
        n = 1
        while find_user(username=name):
            n += 1
            name = "%s_%d" % (base, n)
        u = {"id": next_id(STATE["users"]), "username": name, "name": name, "phone": phone,
             "email": None, "password": None, "bio": "", "coins": 0, "streak": 0, "best_streak": 0,
             "avatar": None, "is_admin": False, "is_private": False}
        STATE["users"].append(u)
    return {"token": issue_token(u), "data": me_json(u)}


@route("POST", r"auth/login")
def login(req, user):
    who, password = text(req, "login"), req.body.get("password") or ""
    u = next((u for u in STATE["users"] if who and who in (u.get("username"), u.get("email"), u.get("phone"))), None)
    if u is None or not u.get("password") or u["password"] != password:
        raise invalid("login", "نام کاربری یا رمز عبور نادرست است.")
    return {"token": issue_token(u), "data": me_json(u)}


# ---------------------------------------------------------------- me, push, notifications

@route("GET", r"me")
def me(req, user):
    return {"data": me_json(user)}


@route("GET", r"push/config")
def push_config(req, user):
    # Push (FCM) is not configured on this stand-in; a null "data" makes the app drop any
    # cached Firebase credentials and rely on notifications/pull polling instead.
    return {"data": None}


@route("POST", r"push/token")
def push_token(req, user):
    token = text(req, "token")
    if not token:
        raise invalid("token", "توکن الزامی است.")
    tokens = STATE.setdefault("push_tokens", [])
    tokens[:] = [t for t in tokens if t["token"] != token]
    tokens.append({"token": token, "platform": text(req, "platform") or "android", "user_id": user["id"]})
    return {"message": "ok"}


@route("POST", r"push/token/remove")
def push_token_remove(req, user):
    token = text(req, "token")
    tokens = STATE.setdefault("push_tokens", [])
    tokens[:] = [t for t in tokens if not (t["token"] == token and t["user_id"] == user["id"])]
    return {"message": "ok"}


@route("GET", r"notifications/pull")
def notifications_pull(req, user):
    try:
        after = int(req.query.get("after") or 0)
    except ValueError:
        after = 0
    mine = [n for n in STATE["notifications"] if n["user_id"] == user["id"]]
    new = sorted((n for n in mine if n["id"] > after), key=lambda n: n["id"], reverse=True)
    return {"data": [{k: n.get(k) for k in ("id", "type", "text", "url")} for n in new],
            "last_id": max((n["id"] for n in mine), default=0)}


# ---------------------------------------------------------------- activities

ACTIVITY_FIELDS = ("type", "started_at", "ended_at", "duration_sec", "distance_m", "steps", "route")


@route("POST", r"activity/sync")
def activity_sync(req, user):
    items = req.body.get("activities")
    if not isinstance(items, list):
        raise invalid("activities", "فهرست فعالیت‌ها الزامی است.")
    acts, saved = STATE["activities"], []
    for a in items:
        uuid = str(a.get("client_uuid") or "") if isinstance(a, dict) else ""
        if not uuid:
            continue
        if not any(x["user_id"] == user["id"] and x["client_uuid"] == uuid for x in acts):
            acts.append({"id": next_id(acts), "user_id": user["id"], "client_uuid": uuid,
                         **{k: a.get(k) for k in ACTIVITY_FIELDS}, "created_at": int(time.time())})
        saved.append(uuid)
    return {"saved": saved}


# ---------------------------------------------------------------- main

def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8765)
    args = ap.parse_args()
    STATE.update(copy.deepcopy(json.loads(SEED.read_text(encoding="utf-8"))))
    # Each area of the app keeps its routes in stubs/api_*.py and its seed data in stubs/seed_*.json.
    for extra in sorted(SEED.parent.glob("seed_*.json")):
        STATE.update(json.loads(extra.read_text(encoding="utf-8")))
    sys.modules["server"] = sys.modules[__name__]
    sys.path.insert(0, str(SEED.parent))
    for module in sorted(SEED.parent.glob("api_*.py")):
        importlib.import_module(module.stem)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("listening on %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
