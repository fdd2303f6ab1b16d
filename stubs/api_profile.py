"""Area E: profiles, follows, followers/following lists, follow requests and the profile edit."""
import re

from server import *


def user_or_404(username):
    u = find_user(username=username)
    if u is None:
        raise Fail(404, "کاربر پیدا نشد.")
    return u


def follows(**by):
    """The follows rows whose fields all match."""
    return [f for f in STATE["follows"] if all(f.get(k) == v for k, v in by.items())]


def row_json(u, viewer):
    """A user in a list, with how the viewer follows them."""
    return {**public_user(u), "follow_state": follow_state(viewer, u)}


def profile_json(u, viewer):
    return {**row_json(u, viewer),
            "posts_count": sum(1 for p in STATE["posts"] if p["user_id"] == u["id"]),
            "followers_count": len(follows(followee_id=u["id"], status="accepted")),
            "following_count": len(follows(follower_id=u["id"], status="accepted"))}


@route("GET", r"users/(?P<username>[^/]+)")
def profile(req, user, username):
    return {"data": profile_json(user_or_404(username), user)}


@route("GET", r"users/(?P<username>[^/]+)/posts")
def profile_posts(req, user, username):
    u = user_or_404(username)
    if not can_see(user, u):
        raise Fail(403, "این حساب خصوصی است.")
    mine = sorted((p for p in STATE["posts"] if p["user_id"] == u["id"]), key=lambda p: p["created_at"], reverse=True)
    return {"data": [post_json(p, user) for p in mine]}


@route("GET", r"users/(?P<username>[^/]+)/(?P<kind>followers|following)")
def follow_list(req, user, username, kind):
    u = user_or_404(username)
    if not can_see(user, u):
        raise Fail(403, "این حساب خصوصی است.")
    if kind == "followers":
        ids = [f["follower_id"] for f in follows(followee_id=u["id"], status="accepted")]
    else:
        ids = [f["followee_id"] for f in follows(follower_id=u["id"], status="accepted")]
    return {"data": [row_json(find_user(id=i), user) for i in ids]}


@route("POST", r"users/(?P<username>[^/]+)/follow")
def follow(req, user, username):
    """Follows, or undoes a follow or a pending request; a private account gets a request."""
    u = user_or_404(username)
    if u["id"] == user["id"]:
        raise Fail(422, "نمی‌توانی خودت را دنبال کنی.")
    old = follows(follower_id=user["id"], followee_id=u["id"])
    if old:
        STATE["follows"].remove(old[0])
    else:
        STATE["follows"].append({"follower_id": user["id"], "followee_id": u["id"],
                                 "status": "pending" if u.get("is_private") else "accepted"})
    return {"follow_state": follow_state(user, u)}


@route("GET", r"me/follow-requests")
def follow_requests(req, user):
    return {"data": [row_json(find_user(id=f["follower_id"]), user) for f in follows(followee_id=user["id"], status="pending")]}


def incoming(user, username, status):
    f = follows(follower_id=user_or_404(username)["id"], followee_id=user["id"], status=status)
    if not f:
        raise Fail(404, "درخواستی پیدا نشد." if status == "pending" else "این کاربر دنبالت نمی‌کند.")
    return f[0]


@route("POST", r"me/follow-requests/(?P<username>[^/]+)/accept")
def accept_request(req, user, username):
    incoming(user, username, "pending")["status"] = "accepted"
    return {"message": "ok"}


@route("POST", r"me/follow-requests/(?P<username>[^/]+)/reject")
def reject_request(req, user, username):
    STATE["follows"].remove(incoming(user, username, "pending"))
    return {"message": "ok"}


@route("POST", r"me/followers/(?P<username>[^/]+)/remove")
def remove_follower(req, user, username):
    STATE["follows"].remove(incoming(user, username, "accepted"))
    return {"message": "ok"}


@route("POST", r"me")
def update_me(req, user):
    """The profile edit: a multipart POST (with _method PUT) of the fields and an optional avatar file."""
    name, username = text(req, "name"), text(req, "username")
    if not name:
        raise invalid("name", "نام الزامی است.")
    if not re.fullmatch(r"[A-Za-z0-9_.]{3,30}", username):
        raise invalid("username", "نام کاربری باید ۳ تا ۳۰ حرف انگلیسی، رقم، _ یا . باشد.")
    other = find_user(username=username)
    if other is not None and other["id"] != user["id"]:
        raise invalid("username", "این نام کاربری گرفته شده است.")
    user.update(name=name, username=username, bio=text(req, "bio"), is_private=text(req, "is_private") == "1",
                comments_off_posts=text(req, "comments_off_posts") == "1",
                comments_off_stories=text(req, "comments_off_stories") == "1")
    if not user["is_private"]:
        for f in follows(followee_id=user["id"], status="pending"):
            f["status"] = "accepted"
    for f in req.files.get("avatar", [])[:1]:
        user["avatar"] = keep_media(req, "avatar%d-%s" % (user["id"], re.sub(r"[^\w.-]", "_", f["filename"] or "avatar")), f)
    return {"data": me_json(user)}
