"""Workout plans (area D): the plans list, a plan's week (its build moving from building to ready) and
marking a day's session done."""
import datetime

from server import *

WEEKDAYS = ["شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه"]
STATUS_LABELS = {"ready": "آماده", "building": "در حال ساخت…", "failed": "ناموفق"}


def week_start():
    """This week's Saturday (the Persian week starts on Saturday)."""
    today = datetime.date.today()
    return today - datetime.timedelta(days=(today.weekday() - 5) % 7)


def day_date(i):
    return (week_start() + datetime.timedelta(days=i)).isoformat()


def find_plan(pid, user):
    """The user's own plan pid, else a 404."""
    p = next((p for p in STATE["workout_plans"] if p["id"] == int(pid) and p["user_id"] == user["id"]), None)
    if p is None:
        raise Fail(404, "برنامه پیدا نشد.")
    return p


def training_days(p):
    return [i for i, d in enumerate(p["days"]) if not d.get("rest")]


def done_this_week(p):
    return [i for i in training_days(p) if day_date(i) in p["sessions"]]


def summary_json(p):
    start = datetime.date.fromisoformat(p["start_date"])
    return {"id": p["id"], "title": p["title"], "goal": p["goal"], "days_per_week": len(training_days(p)),
            "status": p["status"], "status_label": STATUS_LABELS[p["status"]],
            "start_date": p["start_date"], "end_date": (start + datetime.timedelta(weeks=p["weeks"])).isoformat(),
            "total_sessions": len(training_days(p)), "done_this_week": done_this_week(p)}


def plan_json(p):
    days = [{**d, "day": WEEKDAYS[i % 7], "date": day_date(i)} for i, d in enumerate(p["days"])]
    return {"title": p["title"], "summary": p["summary"], "days_per_week": len(training_days(p)),
            "session_minutes": p["session_minutes"], "days": days,
            "progression": p["progression"], "tips": p["tips"]}


@route("GET", r"workout/plans")
def workout_plans(req, user):
    mine = sorted((p for p in STATE["workout_plans"] if p["user_id"] == user["id"]), key=lambda p: p["id"], reverse=True)
    builder = STATE["workout_builder"]
    return {"data": [summary_json(p) for p in mine], "enabled": builder["enabled"], "price": builder["price"]}


@route("GET", r"workout/plans/(?P<pid>\d+)")
def workout_plan(req, user, pid):
    p = find_plan(pid, user)
    # The build finishes after the plan has been asked for build_polls more times.
    if p["status"] == "building":
        if p["build_polls"] > 0:
            p["build_polls"] -= 1
        else:
            p["status"] = "ready"
    out = {**summary_json(p), "today": (datetime.date.today() - week_start()).days}
    if p["status"] == "ready":
        out["plan"] = plan_json(p)
    return {"data": out}


@route("POST", r"workout/plans/(?P<pid>\d+)/toggle_session")
def workout_toggle_session(req, user, pid):
    p = find_plan(pid, user)
    if p["status"] != "ready":
        raise Fail(422, "برنامه هنوز آماده نیست.")
    day = req.body.get("day")
    if not isinstance(day, int) or isinstance(day, bool) or not 0 <= day < len(p["days"]):
        raise invalid("day", "روز نامعتبر است.")
    if p["days"][day].get("rest"):
        raise invalid("day", "روز استراحت جلسه‌ای ندارد.")
    date = day_date(day)
    if date in p["sessions"]:
        p["sessions"].remove(date)
    else:
        p["sessions"].append(date)
    return {"success": True, "done_this_week": done_this_week(p), "total_sessions": len(training_days(p))}
