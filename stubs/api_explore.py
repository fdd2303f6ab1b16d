"""Area F (explore and tags): the explore grid, search by type and tag pages."""
import re
from urllib.parse import unquote

from server import *

TAG = re.compile(r"#([\w\u200c]+)")


def tags_of(p):
    return TAG.findall(p["body"] or "")


def visible_posts(viewer):
    """Posts viewer may see, newest first."""
    rows = [p for p in STATE["posts"] if can_see(viewer, find_user(id=p["user_id"]))]
    return sorted(rows, key=lambda p: (p["created_at"], p["id"]), reverse=True)


def tag_counts(viewer):
    """{tag: number of visible posts that carry it}, the most used first."""
    counts = {}
    for p in visible_posts(viewer):
        for t in dict.fromkeys(tags_of(p)):
            counts[t] = counts.get(t, 0) + 1
    return dict(sorted(counts.items(), key=lambda kv: -kv[1]))


@route("GET", r"explore")
def explore(req, user):
    out = page([post_json(p, user) for p in visible_posts(user)], req, per=15)
    out["tags"] = [{"name": t, "posts_count": n} for t, n in list(tag_counts(user).items())[:10]]
    return out


def has(value, q):
    return q in str(value or "").casefold()


@route("GET", r"search")
def search(req, user):
    kind, q = req.query.get("type") or "", (req.query.get("q") or "").strip().casefold()
    if kind == "people":
        found = [u for u in STATE["users"] if u["id"] != user["id"] and (has(u["username"], q) or has(u["name"], q))]
        data = [{**public_user(u), "follow_state": follow_state(user, u)} for u in found]
    elif kind == "tags":
        q = q.lstrip("#")
        data = [{"name": t, "posts_count": n} for t, n in tag_counts(user).items() if q in t.casefold()]
    elif kind == "posts":
        data = [post_json(p, user) for p in visible_posts(user) if has(p["body"], q)]
    elif kind == "challenges":
        data = [{"slug": c.get("slug"), "title": c.get("title"), "days": c.get("days"),
                 "participants_count": c.get("participants_count", 0)}
                for c in STATE.get("challenges", []) if has(c.get("title"), q)]
    elif kind == "foods":
        data = [{"name": f.get("name"), "calories": f.get("calories"), "unit": f.get("unit")}
                for f in STATE.get("foods", []) if has(f.get("name"), q)]
    else:
        raise invalid("type", "نوع جستجو معتبر نیست.")
    return {"data": data}


@route("GET", r"tags/(?P<name>[^/]+)")
def tag_page(req, user, name):
    name = unquote(name)
    rows = [post_json(p, user) for p in visible_posts(user) if name in tags_of(p)]
    return page(rows, req, per=12)
