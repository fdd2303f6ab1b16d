"""Area H: a new post from the editor, with its images, and the images served back as files.

POST posts (multipart): body, images[] (JPEG files), and the stickers: poll_question with
poll_option_a and poll_option_b, question; room_id for a post made in a room. Answers
{"data": post_json}. The images go to the server's media store (keep_media); the post's images
are their full URLs.
"""
from server import *


@route("POST", r"posts")
def create_post(req, user):
    body = text(req, "body")
    files = [f for f in req.files.get("images[]", []) if f["data"]]
    poll_q, opt_a, opt_b = text(req, "poll_question"), text(req, "poll_option_a"), text(req, "poll_option_b")
    question = text(req, "question")
    if "poll_question" in req.body and not (poll_q and opt_a and opt_b):
        raise invalid("poll_question", "سؤال و هر دو گزینهٔ نظرسنجی را بنویس.")
    if "question" in req.body and not question:
        raise invalid("question", "متن سؤال را بنویس.")
    if not (body or files or poll_q or question):
        raise invalid("body", "پست خالی است؛ عکس یا متنی اضافه کن.")
    if len(files) > 10:
        raise invalid("images", "حداکثر ۱۰ عکس.")
    pid = next_id(STATE["posts"])
    images = []
    for i, f in enumerate(files):
        if not f["content_type"].startswith("image/"):
            raise invalid("images", "فقط عکس پذیرفته می‌شود.")
        images.append(keep_media(req, "post%d_%d.jpg" % (pid, i), f))
    p = {"id": pid, "user_id": user["id"], "body": body, "images": images, "created_at": now_iso(),
         "comments_open": True}
    if poll_q:
        p["poll"] = {"question": poll_q, "options": [opt_a, opt_b]}
    if question:
        p["question"] = question
    if req.body.get("room_id"):
        p["room_id"] = int(req.body["room_id"])
    STATE["posts"].append(p)
    return 201, {"data": post_json(p, user)}

