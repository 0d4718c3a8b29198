#!/usr/bin/env python3
"""Stand-in backend for the kitchen display app, for local testing only.

One process, one port, serving:
  * the menu API     /api/orders, /api/products, /api/categories, /api/kitchens,
                     /api/settings/merchants/{code}/members/open
  * the PIN check    POST /user/validate-member-names-pin
  * the order stream GET /orders/{merchantCode}.json  (server-sent events, in the
                     put / keep-alive shape the app's FirebaseStreamManager reads)
  * the upgrade file GET /apps/kds.apk

All data lives in memory, seeded from a JSON file (default: seed.json next to this
script). Nothing is saved back. Python 3.11 standard library only.

    python3 stubs/server.py [--port 8765] [--data stubs/seed.json] [--keepalive 15]
"""
import argparse
import hmac
import io
import json
import os
import queue
import re
import secrets
import sys
import threading
import zipfile
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

MEMBER_PUBLIC_FIELDS = ("_id", "firstName", "lastName", "role", "roleName",
                        "permissions", "rolePermissions")


def iso_utc(moment):
    """2026-12-17T10:15:30.000Z"""
    moment = moment.astimezone(timezone.utc)
    return moment.strftime("%Y-%m-%dT%H:%M:%S.") + f"{moment.microsecond // 1000:03d}Z"


def record_id(rec):
    return rec.get("id") or rec.get("_id")


def new_id():
    return secrets.token_hex(12)  # 24 hex characters, like a Mongo id


class Store:
    """Everything the server knows, guarded by one lock."""

    def __init__(self, seed):
        self.lock = threading.RLock()
        self.tables = {name: list(seed.get(name, []))
                       for name in ("orders", "products", "categories", "kitchens", "members")}
        self.tokens = {}       # token -> member _id
        self.listeners = {}    # merchantCode -> set of queue.Queue (one per open stream)
        now = datetime.now(timezone.utc)
        for order in self.tables["orders"]:
            self._fill_created_at(order, now)

    @staticmethod
    def _fill_created_at(order, now):
        age = order.pop("ageMinutes", None)
        if not order.get("createdAt"):
            order["createdAt"] = iso_utc(now - timedelta(minutes=float(age or 0)))

    # --- reading -----------------------------------------------------------
    def list(self, table, merchant):
        with self.lock:
            return [dict(r) for r in self.tables[table] if r.get("merchantCode") == merchant]

    def _find(self, table, rid, merchant=None):
        for i, rec in enumerate(self.tables[table]):
            if rid in (rec.get("id"), rec.get("_id")) and (
                    merchant is None or rec.get("merchantCode") == merchant):
                return i, rec
        return None, None

    def orders_snapshot(self, merchant):
        """The merchant's orders keyed by id, as a realtime database would hold them."""
        return {record_id(o): o for o in self.list("orders", merchant)}

    # --- orders ------------------------------------------------------------
    def replace_order(self, rid, order):
        with self.lock:
            i, old = self._find("orders", rid)
            if old is None:
                return None
            order.setdefault("merchantCode", old.get("merchantCode"))
            if not record_id(order):           # keep it findable by the same id
                order["_id"] = record_id(old)
            self.tables["orders"][i] = order
            self._notify(order)
            return dict(order)

    def add_order(self, order):
        """As a till would: fill in id, createdAt, number and the usual flags when missing."""
        with self.lock:
            merchant = order["merchantCode"]
            if not record_id(order):
                order["_id"] = new_id()
            self._fill_created_at(order, datetime.now(timezone.utc))
            if not order.get("number"):
                numbers = [int(o["number"]) for o in self.tables["orders"]
                           if o.get("merchantCode") == merchant
                           and str(o.get("number", "")).strip().isdigit()]
                order["number"] = str(max(numbers, default=100) + 1)
            for key, value in (("orderStatus", "open"), ("isPaid", False), ("isReady", False),
                               ("inProgress", True), ("isDelivered", False),
                               ("isCanceled", False), ("orderItems", [])):
                order.setdefault(key, value)
            for item in order["orderItems"]:
                if isinstance(item, dict):
                    if not record_id(item):
                        item["_id"] = new_id()
                    item.setdefault("status", "preparing")
            self.tables["orders"].append(order)
            self._notify(order)
            return dict(order)

    # --- products ----------------------------------------------------------
    def set_stock(self, rid, merchant, in_stock):
        with self.lock:
            _, product = self._find("products", rid, merchant)
            if product is None:
                return None
            product["inStock"] = in_stock
            return dict(product)

    # --- members and tokens ------------------------------------------------
    def public_members(self, merchant):
        return [{k: m.get(k) for k in MEMBER_PUBLIC_FIELDS} for m in self.list("members", merchant)]

    def check_pin(self, member_id, pin):
        """Returns (member, token) for a right PIN, else None."""
        with self.lock:
            _, member = self._find("members", member_id)
            if member is None or not isinstance(pin, str):
                return None
            if not hmac.compare_digest(str(member.get("pin", "")).encode(), pin.encode()):
                return None
            token = secrets.token_hex(24)
            self.tokens[token] = record_id(member)
            return dict(member), token

    def token_allows(self, token, merchant):
        """True when the token was issued here to a member of this merchant."""
        with self.lock:
            member_id = self.tokens.get(token)
            if member_id is None:
                return False
            _, member = self._find("members", member_id)
            return member is not None and (merchant is None or member.get("merchantCode") == merchant)

    # --- stream listeners --------------------------------------------------
    def subscribe(self, merchant):
        q = queue.Queue()
        with self.lock:
            self.listeners.setdefault(merchant, set()).add(q)
        return q

    def unsubscribe(self, merchant, q):
        with self.lock:
            self.listeners.get(merchant, set()).discard(q)

    def _notify(self, order):
        event = {"path": "/" + str(record_id(order)), "data": dict(order)}
        for q in self.listeners.get(order.get("merchantCode"), ()):
            q.put(event)


def build_apk(size_kb):
    """A zip laid out like a tiny APK, with random filler so the download takes a moment."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr("AndroidManifest.xml",
                   "<!-- stub upgrade file from stubs/server.py; not installable -->\n",
                   compress_type=zipfile.ZIP_DEFLATED)
        z.writestr("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nCreated-By: stubs/server.py\n")
        z.writestr("classes.dex", os.urandom(size_kb * 1024), compress_type=zipfile.ZIP_STORED)
    return buf.getvalue()


class BadRequest(Exception):
    pass


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"   # keep-alive for the API; the stream closes its connection
    server_version = "KdsStub/1.0"
    store: Store = None
    apk: bytes = b""
    keepalive = 15.0

    ROUTES = [
        ("GET", r"/api/orders/recent", "recent_orders"),
        ("POST", r"/api/orders", "create_order"),
        ("PUT", r"/api/orders/([^/]+)", "put_order"),
        ("GET", r"/api/products", "products"),
        ("PATCH", r"/api/products/([^/]+)", "patch_product"),
        ("GET", r"/api/categories", "categories"),
        ("GET", r"/api/kitchens", "kitchens"),
        ("GET", r"/api/settings/merchants/([^/]+)/members/open", "members"),
        ("POST", r"/user/validate-member-names-pin", "validate_pin"),
        ("GET", r"/orders/([^/]+)\.json", "order_stream"),
        ("GET", r"/apps/kds\.apk", "apk_file"),
    ]

    # --- plumbing ----------------------------------------------------------
    def do_GET(self): self.dispatch("GET")
    def do_HEAD(self): self.dispatch("HEAD")
    def do_POST(self): self.dispatch("POST")
    def do_PUT(self): self.dispatch("PUT")
    def do_PATCH(self): self.dispatch("PATCH")

    def dispatch(self, method):
        self.head_only = method == "HEAD"
        length = int(self.headers.get("Content-Length") or 0)
        self.raw_body = self.rfile.read(length) if length > 0 else b""
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            self.close_connection = True   # body not read; don't reuse the connection
        url = urlsplit(self.path)
        self.query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        for route_method, pattern, name in self.ROUTES:
            match = re.fullmatch(pattern, url.path.rstrip("/") or "/")
            if match and (route_method == method or (method == "HEAD" and route_method == "GET")):
                try:
                    getattr(self, name)(*(unquote(g) for g in match.groups()))
                except BadRequest as e:
                    self.send_json(400, {"message": str(e)})
                except (BrokenPipeError, ConnectionResetError):
                    self.close_connection = True
                except Exception as e:  # keep serving; say what went wrong
                    self.log_error("error in %s: %r", name, e)
                    self.send_json(500, {"message": "Internal error: %s" % e})
                return
        self.send_json(404, {"message": "Not found: %s %s" % (method, url.path)})

    def json_body(self):
        try:
            body = json.loads(self.raw_body or b"null")
        except ValueError as e:
            raise BadRequest("Body is not valid JSON: %s" % e)
        if not isinstance(body, dict):
            raise BadRequest("Body must be a JSON object")
        return body

    def merchant(self, required=True):
        code = self.query.get("merchantCode", "").strip()
        if required and not code:
            raise BadRequest("merchantCode is required")
        return code or None

    def send_bytes(self, status, data, content_type, extra_headers=()):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        for k, v in extra_headers:
            self.send_header(k, v)
        self.end_headers()
        if not self.head_only:
            for start in range(0, len(data), 64 * 1024):
                self.wfile.write(data[start:start + 64 * 1024])

    def send_json(self, status, obj):
        self.send_bytes(status, json.dumps(obj).encode(), "application/json; charset=utf-8")

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s %s\n" % (self.log_date_time_string(), self.address_string(), fmt % args))

    # --- menu API ----------------------------------------------------------
    def recent_orders(self):
        self.send_json(200, self.store.list("orders", self.merchant()))

    def create_order(self):
        order = self.json_body()
        order["merchantCode"] = (order.get("merchantCode") or self.merchant(required=False) or "").strip()
        if not order["merchantCode"]:
            raise BadRequest("merchantCode is required (in the body or the query)")
        self.send_json(201, self.store.add_order(order))

    def put_order(self, order_id):
        stored = self.store.replace_order(order_id, self.json_body())
        if stored is None:
            self.send_json(404, {"message": "Order %s not found" % order_id})
        else:
            self.send_json(200, stored)

    def products(self):
        self.send_json(200, self.store.list("products", self.merchant()))

    def patch_product(self, product_id):
        merchant = self.merchant(required=False)
        auth = self.headers.get("Authorization", "")
        token = auth[7:].strip() if auth.lower().startswith("bearer ") else ""
        if not token or not self.store.token_allows(token, merchant):
            self.send_json(401, {"message": "Unauthorized"})
            return
        body = self.json_body()
        if not isinstance(body.get("inStock"), bool):
            raise BadRequest('Expected {"inStock": true|false}')
        product = self.store.set_stock(product_id, merchant, body["inStock"])
        if product is None:
            self.send_json(404, {"message": "Product %s not found" % product_id})
        else:
            self.send_json(200, product)

    def categories(self):
        self.send_json(200, [{"_id": c.get("_id"), "name": c.get("name")}
                             for c in self.store.list("categories", self.merchant())])

    def kitchens(self):
        self.send_json(200, [{"_id": k.get("_id"), "name": k.get("name")}
                             for k in self.store.list("kitchens", self.merchant())])

    def members(self, merchant):
        self.send_json(200, self.store.public_members(merchant))

    # --- PIN check ---------------------------------------------------------
    def validate_pin(self):
        body = self.json_body()
        result = self.store.check_pin(str(body.get("_id", "")), body.get("mpin"))
        if result is None:
            self.send_json(401, {"message": "Invalid PIN"})
            return
        member, token = result
        user = {k: member.get(k) for k in ("permissions", "rolePermissions", "role",
                                           "roleName", "_id", "firstName")}
        self.send_json(200, {"user": {"token": token, **user}})

    # --- order stream ------------------------------------------------------
    def send_event(self, event, data):
        self.wfile.write(("event: %s\ndata: %s\n\n" % (event, json.dumps(data))).encode())
        self.wfile.flush()

    def order_stream(self, merchant):
        self.close_connection = True
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()
        if self.head_only:
            return
        q = self.store.subscribe(merchant)   # before the snapshot, so no change is missed
        try:
            self.send_event("put", {"path": "/", "data": self.store.orders_snapshot(merchant)})
            while True:
                try:
                    self.send_event("put", q.get(timeout=self.keepalive))
                except queue.Empty:
                    self.send_event("keep-alive", None)
        except OSError:
            pass  # the app went away (broken pipe, reset); that's normal
        finally:
            self.store.unsubscribe(merchant, q)

    # --- upgrade file ------------------------------------------------------
    def apk_file(self):
        self.send_bytes(200, self.apk, "application/vnd.android.package-archive",
                        [("Content-Disposition", 'attachment; filename="kds.apk"')])


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--data", default=os.path.join(here, "seed.json"), help="seed JSON file")
    p.add_argument("--keepalive", type=float, default=15.0, help="seconds between keep-alive events")
    p.add_argument("--apk-kb", type=int, default=400, help="size of the generated upgrade file")
    args = p.parse_args()

    with open(args.data, encoding="utf-8") as f:
        Handler.store = Store(json.load(f))
    Handler.apk = build_apk(args.apk_kb)
    Handler.keepalive = args.keepalive

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    sys.stderr.write("stub backend on http://127.0.0.1:%d (data %s, apk %d bytes)\n"
                     % (args.port, args.data, len(Handler.apk)))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
