"""Area C: the activity report, sharing a session as a post and deleting one.

Sessions are STATE["activities"], stored by activity/sync (server.py). Days are UTC dates; a week
starts on Saturday. Seed sessions (seed_activity.json) are placed relative to today at start.
"""
import calendar
from datetime import date, datetime, timedelta, timezone

from server import *

TYPES = ("walk", "run", "bike")
TYPE_LABEL = {"walk": "پیاده\u200cروی", "run": "دویدن", "bike": "دوچرخه\u200cسواری"}
TYPE_ICON = {"walk": "🚶", "run": "🏃", "bike": "🚴"}
WEEKDAYS = ["دوشنبه", "سه\u200cشنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه", "یکشنبه"]  # date.weekday() order
MONTHS = ["ژانویه", "فوریه", "مارس", "آوریل", "مه", "ژوئن", "ژوئیه", "اوت", "سپتامبر", "اکتبر", "نوامبر", "دسامبر"]


def fa(x):
    return "".join("۰۱۲۳۴۵۶۷۸۹"[ord(c) - 48] if "0" <= c <= "9" else c for c in str(x))


def today():
    return datetime.now(timezone.utc).date()


def day_of(a):
    return datetime.fromtimestamp(int(a.get("started_at") or 0), timezone.utc).date()


def calories(a):
    per_km = STATE["activity_kcal_per_km"].get(a.get("type"), 0)
    return round((a.get("distance_m") or 0) / 1000 * per_km)


def span(period, d):
    """First and last day of the period that holds d."""
    if period == "day":
        return d, d
    if period == "week":
        start = d - timedelta(days=(d.weekday() + 2) % 7)
        return start, start + timedelta(days=6)
    start = d.replace(day=1)
    return start, d.replace(day=calendar.monthrange(d.year, d.month)[1])


def label(period, start, end):
    if period == "day":
        return "%s %d %s %d" % (WEEKDAYS[start.weekday()], start.day, MONTHS[start.month - 1], start.year)
    if period == "week":
        return "%d %s تا %d %s" % (start.day, MONTHS[start.month - 1], end.day, MONTHS[end.month - 1])
    return "%s %d" % (MONTHS[start.month - 1], start.year)


def sessions(user, start, end):
    return [a for a in STATE["activities"] if a["user_id"] == user["id"] and start <= day_of(a) <= end]


def totals(rows):
    return {"calories": sum(calories(a) for a in rows), "steps": sum(a.get("steps") or 0 for a in rows),
            "distance_m": sum(a.get("distance_m") or 0 for a in rows),
            "duration_sec": sum(a.get("duration_sec") or 0 for a in rows), "sessions": len(rows)}


def shared_post(a):
    return next((p for p in STATE["posts"] if p["id"] == a.get("post_id")), None)


def log_json(a):
    dist, secs = a.get("distance_m") or 0, a.get("duration_sec") or 0
    started = datetime.fromtimestamp(int(a.get("started_at") or 0), timezone.utc)
    pace_sec = round(secs / (dist / 1000)) if dist > 0 else 0
    return {"id": a["id"], "type": a.get("type"), "label": TYPE_LABEL.get(a.get("type"), "فعالیت"),
            "when": fa("%s %d %s · %02d:%02d" % (WEEKDAYS[started.weekday()], started.day, MONTHS[started.month - 1],
                                                  started.hour, started.minute)),
            "distance_m": dist, "duration_sec": secs,
            "avg_speed_kmh": round(dist / secs * 3.6, 1) if secs > 0 else 0.0,
            "pace": "%d:%02d" % divmod(pace_sec, 60) if pace_sec else "-",
            "calories": calories(a), "shared": shared_post(a) is not None}


def streak(user, until):
    days = {day_of(a) for a in STATE["activities"] if a["user_id"] == user["id"]}
    d = until if until in days else until - timedelta(days=1)
    n = 0
    while d in days:
        n, d = n + 1, d - timedelta(days=1)
    return n


@route("GET", r"activity/report")
def activity_report(req, user):
    period = req.query.get("period") or "week"
    if period not in ("day", "week", "month"):
        raise invalid("period", "بازهٔ گزارش نامعتبر است.")
    try:
        d = date.fromisoformat(req.query["d"]) if req.query.get("d") else today()
    except ValueError:
        raise invalid("d", "تاریخ نامعتبر است.")
    start, end = span(period, d)
    days = (end - start).days + 1
    prev_start, prev_end = span(period, start - timedelta(days=1))
    rows = sessions(user, start, end)
    tot = totals(rows)
    # The day period's trend shows the 7 days up to it; the others show each of their days.
    trend_days = [end - timedelta(days=6 - i) for i in range(7)] if period == "day" else \
        [start + timedelta(days=i) for i in range(days)]
    trend = []
    for t in trend_days:
        s = totals(sessions(user, t, t))
        trend.append({"date": t.isoformat(), "day": str(t.day), "calories": s["calories"], "steps": s["steps"],
                      "distance_m": s["distance_m"]})
    weekdays = [0] * 7  # from Saturday
    for a in rows:
        weekdays[(day_of(a).weekday() + 2) % 7] += calories(a)
    cal = tot["calories"]
    goals = {k: v * days for k, v in STATE["activity_goals"].items()}
    return {
        "period": period, "label": label(period, start, end), "days": days,
        "prev": prev_start.isoformat(), "next": (end + timedelta(days=1)).isoformat(),
        "is_current": start <= today() <= end,
        "totals": tot, "previous": totals(sessions(user, prev_start, prev_end)), "goals": goals,
        "streak": streak(user, min(end, today())), "active_days": len({day_of(a) for a in rows}),
        "trend": trend,
        "by_type": {t: totals([a for a in rows if a.get("type") == t]) for t in TYPES},
        "equivalents": [{"icon": e["icon"], "label": e["label"], "count": round(cal / e["calories"], 1)}
                        for e in STATE["activity_equivalents"]] if cal > 0 else [],
        "fat_grams": round(cal / 7.7),
        "weekdays": weekdays,
        "logs": [log_json(a) for a in sorted(rows, key=lambda a: a.get("started_at") or 0, reverse=True)],
    }


def find_activity(aid, user):
    a = next((a for a in STATE["activities"] if a["id"] == int(aid) and a["user_id"] == user["id"]), None)
    if a is None:
        raise Fail(404, "فعالیت پیدا نشد.")
    return a


@route("POST", r"activity/(?P<aid>\d+)/share")
def activity_share(req, user, aid):
    a = find_activity(aid, user)
    p = shared_post(a)
    if p is None:
        t = a.get("type")
        body = "%s %s %s کیلومتر در %s دقیقه، %s کالری 🔥 #فعالیت" % (
            TYPE_ICON.get(t, "🏅"), TYPE_LABEL.get(t, "فعالیت"), fa("%.2f" % ((a.get("distance_m") or 0) / 1000)).replace(".", "٫"),
            fa(max(1, (a.get("duration_sec") or 0) // 60)), fa(calories(a)))
        p = {"id": next_id(STATE["posts"]), "user_id": user["id"], "body": body, "images": [],
             "created_at": now_iso(), "comments_open": True, "activity_id": a["id"]}
        STATE["posts"].append(p)
        a["post_id"] = p["id"]
    return {"post_id": p["id"], "data": post_json(p, user)}


@route("DELETE", r"activity/(?P<aid>\d+)")
def activity_delete(req, user, aid):
    a = find_activity(aid, user)
    STATE["activities"].remove(a)
    return {"message": "فعالیت حذف شد."}


def _seed():
    base = datetime.combine(today(), datetime.min.time(), timezone.utc)
    for n, s in enumerate(STATE.get("activity_seed_sessions", []), 1):
        h, m = map(int, s["time"].split(":"))
        started = int((base - timedelta(days=s["days_ago"], hours=-h, minutes=-m)).timestamp())
        STATE["activities"].append({
            "id": next_id(STATE["activities"]), "user_id": find_user(username=s["user"])["id"],
            "client_uuid": "seed-%d" % n, "type": s["type"], "started_at": started,
            "ended_at": started + s["duration_sec"], "duration_sec": s["duration_sec"],
            "distance_m": s["distance_m"], "steps": s["steps"], "route": [], "created_at": started})


_seed()
