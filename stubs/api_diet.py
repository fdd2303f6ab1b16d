"""Area J: diet plans, the food search, challenges with per-user progress and their check-ins.

State (seed_diet.json): diet_plans, foods, challenges, challenge_members, challenge_checkins.
A challenge started `started_days_ago` days before today and runs for `days` days; a check-in
belongs to one day of it (`day`, from 0). A challenge with a `goal` is done when the check-ins'
values add up to it; one without, when every day has a check-in.
"""
import datetime

from server import *

STATUS_LABELS = {"active": "در حال اجرا", "done": "پایان‌یافته", "draft": "پیش‌نویس"}


@route("GET", r"diet/plans")
def diet_plans(req, user):
    mine = [p for p in STATE["diet_plans"] if p["user_id"] == user["id"]]
    mine.sort(key=lambda p: p["created_at"], reverse=True)
    return {"data": [{**{k: p[k] for k in ("id", "title", "status", "calories_target", "created_at")},
                      "status_label": STATUS_LABELS.get(p["status"], p["status"])} for p in mine]}


@route("GET", r"foods")
def foods(req, user):
    q = (req.query.get("q") or "").strip().lower()
    rows = [f for f in STATE["foods"] if q in f["name"].lower()]
    return {"data": [{k: f[k] for k in ("id", "name", "calories", "unit")} for f in rows[:30]]}


# ---------------------------------------------------------------- challenges

def day_index(ch):
    """Today's day of the challenge, from 0 (may be past its last day)."""
    return ch["started_days_ago"]


def day_date(ch, i):
    return (datetime.date.today() - datetime.timedelta(days=ch["started_days_ago"] - i)).isoformat()


def membership(ch, user):
    return next((m for m in STATE["challenge_members"]
                 if m["challenge_id"] == ch["id"] and m["user_id"] == user["id"]), None)


def checkins(ch, user):
    return [c for c in STATE["challenge_checkins"] if c["challenge_id"] == ch["id"] and c["user_id"] == user["id"]]


def progress(ch, user, member):
    rows = checkins(ch, user)
    done_days = len({c["day"] for c in rows})
    total = sum(c["value"] or 0 for c in rows)
    if ch.get("goal"):
        percent = min(100, int(total * 100 // ch["goal"]))
    else:
        percent = min(100, done_days * 100 // ch["days"])
    return {"percent": percent, "done_days": done_days, "total": total, "completed": member["completed"]}


def challenge_json(ch, user):
    member = membership(ch, user)
    out = {k: ch.get(k) for k in ("id", "slug", "title", "description", "days", "unit", "goal", "participants_count")}
    out["start_date"] = day_date(ch, 0)
    out["end_date"] = day_date(ch, ch["days"] - 1)
    out["ended"] = day_index(ch) >= ch["days"]
    out["joined"] = member is not None
    out["progress"] = progress(ch, user, member) if member else None
    return out


def find_challenge(slug):
    ch = next((c for c in STATE["challenges"] if c["slug"] == slug), None)
    if ch is None:
        raise Fail(404, "چالش پیدا نشد.")
    return ch


@route("GET", r"challenges/mine")
def challenges_mine(req, user):
    status = req.query.get("status") or "active"
    rows = []
    for ch in sorted(STATE["challenges"], key=lambda c: c["started_days_ago"]):
        member = membership(ch, user)
        if member is None:
            continue
        running = 0 <= day_index(ch) < ch["days"]
        if status == "active" and (member["completed"] or not running):
            continue
        if status == "completed" and not member["completed"]:
            continue
        rows.append(challenge_json(ch, user))
    return {"data": rows}


@route("GET", r"challenges/(?P<slug>[^/]+)")
def challenge_show(req, user, slug):
    ch = find_challenge(slug)
    out = challenge_json(ch, user)
    last = min(day_index(ch), ch["days"] - 1)
    done = {c["day"] for c in checkins(ch, user)}
    out["today"] = day_date(ch, last)
    out["calendar"] = [{"date": day_date(ch, i), "day": i + 1, "done": i in done}
                       for i in range(max(0, last - 6), last + 1)]
    return {"data": out}


@route("POST", r"challenges/(?P<slug>[^/]+)/checkin")
def challenge_checkin(req, user, slug):
    ch = find_challenge(slug)
    member = membership(ch, user)
    if member is None:
        raise Fail(403, "ابتدا باید به این چالش بپیوندی.")
    if day_index(ch) >= ch["days"]:
        raise Fail(422, "این چالش به پایان رسیده است.")
    try:
        day = (datetime.date.fromisoformat(text(req, "date")) - datetime.date.fromisoformat(day_date(ch, 0))).days
    except ValueError:
        raise invalid("date", "روز ثبت معتبر نیست.")
    if not 0 <= day <= day_index(ch):
        raise invalid("date", "این روز در بازهٔ چالش نیست.")
    value = req.body.get("value")
    if value is not None and (not isinstance(value, (int, float)) or value <= 0):
        raise invalid("value", "مقدار باید عددی بزرگ‌تر از صفر باشد.")
    if value is None and ch.get("goal"):
        raise invalid("value", "مقدار را وارد کن.")
    note = text(req, "note")
    if len(note) > 300:
        raise invalid("note", "یادداشت حداکثر ۳۰۰ نویسه است.")
    rows = STATE["challenge_checkins"]
    row = next((c for c in checkins(ch, user) if c["day"] == day), None)
    if row is None:
        row = {"id": next_id(rows), "challenge_id": ch["id"], "user_id": user["id"], "day": day}
        rows.append(row)
    row.update(value=value, note=note, created_at=now_iso())
    was_completed = member["completed"]
    p = progress(ch, user, member)
    if p["percent"] >= 100:
        member["completed"] = p["completed"] = True
    return {"message": "ثبت شد.", "completed_now": member["completed"] and not was_completed, "progress": p}
