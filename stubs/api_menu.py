"""Area I: notifications list and reminders, saved posts, the coin wallet and its offers."""
from server import *

FA_DIGITS = str.maketrans("0123456789", "۰۱۲۳۴۵۶۷۸۹")


def notification_json(n):
    """A notification with its actor (the user who caused it, if any) and its time."""
    extra = next((x for x in STATE.get("notification_details", []) if x["id"] == n["id"]), {})
    actor_id = n.get("actor_id", extra.get("actor_id"))
    actor = find_user(id=actor_id) if actor_id is not None else None
    return {"id": n["id"], "type": n.get("type"), "text": n.get("text"), "url": n.get("url"),
            "read": bool(n.get("read")), "created_at": n.get("created_at", extra.get("created_at")),
            "actor": public_user(actor) if actor else None}


def reminders_on(user):
    row = next((r for r in STATE.setdefault("reminders", []) if r["user_id"] == user["id"]), None)
    return bool(row and row["enabled"])


@route("GET", r"notifications")
def notifications(req, user):
    mine = sorted((n for n in STATE["notifications"] if n["user_id"] == user["id"]), key=lambda n: n["id"], reverse=True)
    return {"data": [notification_json(n) for n in mine], "reminders": reminders_on(user)}


@route("POST", r"notifications/read")
def notifications_read(req, user):
    for n in STATE["notifications"]:
        if n["user_id"] == user["id"]:
            n["read"] = True
    return {"message": "ok", "unread_notifications": 0}


@route("POST", r"notifications/reminders")
def notifications_reminders(req, user):
    enabled = req.body.get("enabled")
    if not isinstance(enabled, bool):
        raise invalid("enabled", "مقدار یادآور نامعتبر است.")
    rows = STATE.setdefault("reminders", [])
    rows[:] = [r for r in rows if r["user_id"] != user["id"]]
    rows.append({"user_id": user["id"], "enabled": enabled})
    return {"data": {"enabled": enabled}}


@route("GET", r"saved")
def saved(req, user):
    """The posts user saved, the latest save first; posts user may no longer see are left out."""
    ids = [s["post_id"] for s in reversed(STATE["saves"]) if s["user_id"] == user["id"]]
    posts = [p for pid in ids for p in STATE["posts"] if p["id"] == pid]
    return {"data": [post_json(p, user) for p in posts if can_see(user, find_user(id=p["user_id"]))]}


def wallet_json(user):
    mine = [t for t in STATE.setdefault("wallet_transactions", []) if t["user_id"] == user["id"]]
    return {"coins": user.get("coins") or 0, "offers": STATE.get("offers", []),
            "transactions": [{k: t[k] for k in ("id", "amount", "description", "created_at")}
                             for t in sorted(mine, key=lambda t: t["id"], reverse=True)]}


@route("GET", r"wallet")
def wallet(req, user):
    return {"data": wallet_json(user)}


@route("POST", r"wallet/offers/(?P<oid>\d+)/redeem")
def wallet_redeem(req, user, oid):
    """Pays an offer's coins_cost from the user's coins; too few coins is refused."""
    offer = next((o for o in STATE.get("offers", []) if o["id"] == int(oid)), None)
    if offer is None:
        raise Fail(404, "پیشنهاد پیدا نشد.")
    coins = user.get("coins") or 0
    if coins < offer["coins_cost"]:
        raise Fail(422, ("کوین کافی نداری: %d کوین لازم است." % offer["coins_cost"]).translate(FA_DIGITS))
    user["coins"] = coins - offer["coins_cost"]
    rows = STATE["wallet_transactions"]
    rows.append({"id": next_id(rows), "user_id": user["id"], "amount": -offer["coins_cost"],
                 "description": "تخفیف %s" % offer["title"], "created_at": now_iso()})
    code = secrets.token_hex(3).upper()
    return {"message": "کد تخفیف %s: %s" % (offer["title"], code), "data": wallet_json(user)}
