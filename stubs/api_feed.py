"""Area B's routes: the feed, one post and its comments, likes and saves, the stories tray, the
motivation card and its diet check, and post view tracking."""
from datetime import date, datetime, timedelta, timezone

from server import *

TEHRAN = timezone(timedelta(hours=3, minutes=30))
WEEK_LABELS = ["ش", "ی", "د", "س", "چ", "پ", "ج"]   # Saturday first


def sees_in_feed(viewer, author):
    return author["id"] == viewer["id"] or follow_state(viewer, author) == "following"


@route("GET", r"feed")
def feed(req, user):
    rows = [p for p in STATE["posts"] if sees_in_feed(user, find_user(id=p["user_id"]))]
    rows.sort(key=lambda p: (p["created_at"], p["id"]), reverse=True)
    out = page(rows, req)
    out["data"] = [post_json(p, user) for p in out["data"]]
    return out


@route("GET", r"posts/(?P<pid>\d+)")
def post_show(req, user, pid):
    return {"data": post_json(find_post(pid, user), user)}


def comment_json(c):
    return {"id": c["id"], "body": c["body"], "created_at": c["created_at"],
            "user": public_user(find_user(id=c["user_id"]))}


CLOSED = "نظرها برای این پست بسته است."


@route("GET", r"posts/(?P<pid>\d+)/comments")
def comments_list(req, user, pid):
    p = find_post(pid, user)
    rows = sorted((c for c in STATE["comments"] if c["post_id"] == p["id"]), key=lambda c: c["id"])
    return {"data": [comment_json(c) for c in rows],
            "closed_message": "" if p.get("comments_open", True) else CLOSED}


@route("POST", r"posts/(?P<pid>\d+)/comments")
def comment_add(req, user, pid):
    p = find_post(pid, user)
    if not p.get("comments_open", True):
        return 403, {"message": CLOSED, "closed": True}
    body = text(req, "body")
    if not body:
        raise invalid("body", "متن نظر را بنویس.")
    c = {"id": next_id(STATE["comments"]), "post_id": p["id"], "user_id": user["id"], "body": body,
         "created_at": now_iso()}
    STATE["comments"].append(c)
    return 201, {"data": comment_json(c)}


@route("POST", r"posts/(?P<pid>\d+)/comments-toggle")
def comments_toggle(req, user, pid):
    p = find_post(pid, user)
    if p["user_id"] != user["id"]:
        raise Fail(403, "فقط صاحب پست می‌تواند نظرها را ببندد یا باز کند.")
    off = bool(req.body.get("off"))
    p["comments_off"], p["comments_open"] = off, not off
    return {"comments_off": off, "comments_open": not off,
            "message": "نظرها بسته شد." if off else "نظرها باز شد.", "data": post_json(p, user)}


def toggle_row(table, user, p):
    rows = STATE[table]
    mine = [r for r in rows if r["user_id"] == user["id"] and r["post_id"] == p["id"]]
    if mine:
        rows[:] = [r for r in rows if r not in mine]
    else:
        rows.append({"user_id": user["id"], "post_id": p["id"]})
    return {"data": post_json(p, user)}


@route("POST", r"posts/(?P<pid>\d+)/like")
def like(req, user, pid):
    return toggle_row("likes", user, find_post(pid, user))


@route("POST", r"posts/(?P<pid>\d+)/save")
def save(req, user, pid):
    return toggle_row("saves", user, find_post(pid, user))


@route("POST", r"posts/views")
def views(req, user):
    ids = req.body.get("ids")
    if not isinstance(ids, list):
        raise invalid("ids", "فهرست پست‌ها الزامی است.")
    source = text(req, "source")
    seen = 0
    for pid in ids:
        try:
            p = find_post(int(pid), user)
        except (Fail, ValueError, TypeError):
            continue
        STATE["post_views"].append({"post_id": p["id"], "user_id": user["id"], "source": source, "at": now_iso()})
        seen += 1
    return {"message": "ok", "count": seen}


# ---------------------------------------------------------------- stories tray

@route("GET", r"stories")
def stories_tray(req, user):
    by_user = {}
    for s in STATE["stories"]:
        by_user.setdefault(s["user_id"], []).append(s)
    tray = []
    for uid, rows in by_user.items():
        u = find_user(id=uid)
        if not (sees_in_feed(user, u) and can_see(user, u)):
            continue
        tray.append({"username": u["username"], "name": u["name"], "avatar": u.get("avatar"),
                     "seen": all(user["id"] in s.get("views", []) for s in rows),
                     "close_only": all(s.get("close_only", False) for s in rows),
                     "mine": uid == user["id"],
                     "latest": max(s["created_at"] for s in rows)})
    tray.sort(key=lambda t: t["latest"], reverse=True)
    tray.sort(key=lambda t: (not t["mine"], t["seen"]))
    for t in tray:
        del t["latest"]
    return {"enabled": True, "data": tray}


# ---------------------------------------------------------------- motivation

def today():
    return datetime.now(TEHRAN).date()


def active_days(user):
    days = {date.fromisoformat(c["date"]) for c in STATE["diet_checks"] if c["user_id"] == user["id"]}
    for a in STATE.get("activities", []):
        if a["user_id"] == user["id"] and isinstance(a.get("created_at"), (int, float)):
            days.add(datetime.fromtimestamp(a["created_at"], TEHRAN).date())
    return days


def motivation_json(user):
    t = today()
    days = active_days(user)
    active_today = t in days
    streak = user.get("streak") or 0
    end = t if active_today else t - timedelta(days=1)
    run = {end - timedelta(days=i) for i in range(streak)}
    saturday = t - timedelta(days=(t.weekday() - 5) % 7)
    week = []
    for i in range(7):
        d = saturday + timedelta(days=i)
        week.append({"label": WEEK_LABELS[i], "date": d.isoformat(), "active": d in days or d in run,
                     "today": d == t, "future": d > t})
    activity_today = any(datetime.fromtimestamp(a["created_at"], TEHRAN).date() == t
                         for a in STATE.get("activities", [])
                         if a["user_id"] == user["id"] and isinstance(a.get("created_at"), (int, float)))
    diet_today = any(c["user_id"] == user["id"] and c["date"] == t.isoformat() for c in STATE["diet_checks"])
    done = {"diet": diet_today, "activity": activity_today}
    tasks = [{**{k: task[k] for k in ("icon", "title", "hint", "url", "checkable")},
              "done": done.get(task["key"], False)} for task in STATE["motivation_tasks"]]
    hour = datetime.now(TEHRAN).hour
    greeting = "شب بخیر" if hour < 5 else "صبح بخیر" if hour < 12 else "ظهر بخیر" if hour < 16 else "عصر بخیر" if hour < 20 else "شب بخیر"
    quotes = STATE["motivation_quotes"]
    return {"greeting": greeting, "streak": streak, "best_streak": max(user.get("best_streak") or 0, streak),
            "active_today": active_today,
            "next_milestone": next((m for m in STATE["streak_milestones"] if m > streak), 0),
            "tasks": tasks, "week": week, "quote": quotes[t.toordinal() % len(quotes)] if quotes else ""}


@route("GET", r"motivation")
def motivation(req, user):
    return {"data": motivation_json(user)}


@route("POST", r"motivation/diet-check")
def diet_check(req, user):
    t = today()
    if not any(c["user_id"] == user["id"] and c["date"] == t.isoformat() for c in STATE["diet_checks"]):
        if t not in active_days(user):
            user["streak"] = (user.get("streak") or 0) + 1
            user["best_streak"] = max(user.get("best_streak") or 0, user["streak"])
        STATE["diet_checks"].append({"user_id": user["id"], "date": t.isoformat()})
    return {"message": "رعایت رژیم امروز ثبت شد.", "data": motivation_json(user)}
