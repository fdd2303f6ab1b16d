"""Area G: the story viewer's routes (a user's stories, views, comments, insights) and the story upload.

A story's "views" holds the id of each viewer once per view (its owner's own views are not kept).
"""
from datetime import datetime, timezone

from server import *


def _story(sid, viewer):
    """The story with id sid that viewer may see, else a 404."""
    s = next((s for s in STATE["stories"] if s["id"] == int(sid)), None)
    if s is None or not can_see(viewer, find_user(id=s["user_id"])):
        raise Fail(404, "استوری پیدا نشد.")
    return s


def _fa(n):
    return str(n).translate(str.maketrans("0123456789", "۰۱۲۳۴۵۶۷۸۹"))


def _ago(iso):
    """A comment's time as the app shows it: اکنون, N دقیقه/ساعت/روز پیش."""
    try:
        minutes = int((datetime.now(timezone.utc) - datetime.fromisoformat(iso)).total_seconds() // 60)
    except (TypeError, ValueError):
        return ""
    if minutes < 1:
        return "اکنون"
    if minutes < 60:
        return "%s دقیقه پیش" % _fa(minutes)
    if minutes < 1440:
        return "%s ساعت پیش" % _fa(minutes // 60)
    return "%s روز پیش" % _fa(minutes // 1440)


def _story_json(s, viewer):
    return {"id": s["id"], "type": s["type"], "url": s.get("url"), "created_at": s["created_at"],
            "seen": viewer["id"] in s.get("views", [])}


def _comment_json(c):
    u = find_user(id=c["user_id"])
    return {"id": c["id"], "username": u["username"], "name": u["name"], "avatar": u.get("avatar"),
            "body": c["body"], "time": _ago(c["created_at"])}


@route("GET", r"users/(?P<username>[^/]+)/stories")
def user_stories(req, user, username):
    u = find_user(username=username)
    if u is None:
        raise Fail(404, "کاربر پیدا نشد.")
    if not can_see(user, u):
        raise Fail(403, "این حساب خصوصی است؛ استوری‌هایش را فقط دنبال‌کننده‌ها می‌بینند.")
    rows = sorted((s for s in STATE["stories"] if s["user_id"] == u["id"]), key=lambda s: s["created_at"])
    return {"user": public_user(u), "data": [_story_json(s, user) for s in rows]}


@route("POST", r"stories/(?P<sid>\d+)/view")
def story_view(req, user, sid):
    s = _story(sid, user)
    if s["user_id"] != user["id"]:
        s.setdefault("views", []).append(user["id"])
    return {"data": _story_json(s, user)}


@route("GET", r"stories/(?P<sid>\d+)/comments")
def story_comments(req, user, sid):
    s = _story(sid, user)
    return {"data": [_comment_json(c) for c in STATE["story_comments"] if c["story_id"] == s["id"]]}


@route("POST", r"stories/(?P<sid>\d+)/comments")
def story_comment_add(req, user, sid):
    s = _story(sid, user)
    body = text(req, "body")
    if not body:
        raise invalid("body", "متن نظر خالی است.")
    c = {"id": next_id(STATE["story_comments"]), "story_id": s["id"], "user_id": user["id"],
         "body": body, "created_at": now_iso()}
    STATE["story_comments"].append(c)
    return 201, {"comment": _comment_json(c)}


@route("GET", r"stories/(?P<sid>\d+)/insights")
def story_insights(req, user, sid):
    s = _story(sid, user)
    if s["user_id"] != user["id"]:
        raise Fail(403, "آمار استوری فقط برای صاحب آن است.")
    views = s.get("views", [])
    reach = len(set(views))
    interactions = sum(1 for c in STATE["story_comments"] if c["story_id"] == s["id"] and c["user_id"] != user["id"])
    rate = round(100.0 * interactions / reach, 1) if reach else 0.0
    return {"data": {"reach": reach, "impressions": len(views), "interactions": interactions,
                     "engagement_rate": rate}}


@route("POST", r"stories")
def story_upload(req, user):
    f = (req.files.get("file") or [None])[0]
    if f is None or not f["data"]:
        raise invalid("file", "عکس یا ویدیوی استوری الزامی است.")
    kind = text(req, "type") or ("video" if f["content_type"].startswith("video/") else "image")
    if kind not in ("image", "video"):
        raise invalid("type", "نوع استوری باید عکس یا ویدیو باشد.")
    sid = next_id(STATE["stories"])
    ext = f["filename"].rsplit(".", 1)[-1] if "." in f["filename"] else ("mp4" if kind == "video" else "jpg")
    s = {"id": sid, "user_id": user["id"], "type": kind, "url": keep_media(req, "story%d.%s" % (sid, ext), f),
         "created_at": now_iso(), "views": []}
    STATE["stories"].append(s)
    return 201, {"data": _story_json(s, user)}
