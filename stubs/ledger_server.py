#!/usr/bin/env python3
"""Stand-in for the household ledger's web server, which can't be had here.

It answers every /api path that the app's ApiClient calls, keeping its state in memory, seeded
from seed.json beside it. Start: python3 stubs/ledger_server.py PORT  (listens on 127.0.0.1).
"""
import json
import secrets
import sys
from datetime import date
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from threading import Lock
from urllib.parse import parse_qs, urlsplit

db = json.loads((Path(__file__).parent / "seed.json").read_text())
tokens = set()
lock = Lock()


class Fail(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def money(value):
    return ("-" if value < 0 else "") + "${:,.2f}".format(abs(value))


def find(kind, value, label):
    try:
        return next(r for r in db[kind] if r["id"] == int(value))
    except (TypeError, ValueError, StopIteration):
        raise Fail(404, f"{label} not found.")


def amount(form):
    try:
        return float(form.get("amount", ""))
    except ValueError:
        raise Fail(400, "Amount must be a number.")


def iso(text):
    try:
        return date.fromisoformat(text).isoformat()
    except (TypeError, ValueError):
        raise Fail(400, "Date must be YYYY-MM-DD.")


def add(account, category, when, value, note, cname=None):
    row = {"id": max((t["id"] for t in db["transactions"]), default=0) + 1, "account": account,
           "category": category, "date": when, "amount": value, "note": note or ""}
    if cname:
        row["cname"] = cname
    db["transactions"].append(row)


def view(t):
    cats = {c["id"]: c["name"] for c in db["categories"]}
    return dict(t, cname=t.get("cname") or cats.get(t["category"], ""))


def transactions(query):
    rows = [t for t in db["transactions"]
            if ("account" not in query or str(t["account"]) == query["account"])
            and t["date"] >= query.get("startDate", "") and t["date"] <= query.get("endDate", "9999")]
    return [view(t) for t in sorted(rows, key=lambda t: (t["date"], t["id"]), reverse=True)]


def balances():
    return [{"Account": a["name"], "url": a.get("url", ""),
             "Balance": money(sum(t["amount"] for t in db["transactions"] if t["account"] == a["id"]))}
            for a in db["accounts"]]


def add_transaction(f):
    add(find("accounts", f.get("account"), "Account")["id"], find("categories", f.get("category"), "Category")["id"],
        iso(f.get("date")), amount(f), f.get("note"))


def edit_transaction(f):
    t = find("transactions", f.get("id"), "Transaction")
    t.update(account=find("accounts", f.get("account"), "Account")["id"],
             category=find("categories", f.get("category"), "Category")["id"],
             date=iso(f.get("date")), amount=amount(f), note=f.get("note") or "")
    t.pop("cname", None)


def delete_transaction(f):
    db["transactions"].remove(find("transactions", f.get("id"), "Transaction"))


def pay_service(f):
    account = find("accounts", f.get("account"), "Account")
    service = find("services", f.get("service"), "Service")
    value, when = amount(f), iso(f.get("date"))
    add(account["id"], 0, when, -value, f.get("note") or f"Paid {service['name']}", service["name"])
    service["lastpaydate"] = when


def transfer(f):
    send = find("accounts", f.get("accountSend"), "Sending account")
    receive = find("accounts", f.get("accountReceive"), "Receiving account")
    if send["id"] == receive["id"]:
        raise Fail(400, "Choose two different accounts.")
    value, when = amount(f), iso(f.get("date"))
    add(send["id"], 0, when, -value, f.get("note") or f"To {receive['name']}", "Transfer")
    add(receive["id"], 0, when, value, f.get("note") or f"From {send['name']}", "Transfer")


def save_calculator(body):
    db["calculator"] = [{"values": [float(v) for v in r.get("values", [])], "note": r.get("note", "")}
                        for r in body.get("rows", [])]


GETS = {
    "/api/accounts": lambda q: [{k: a[k] for k in ("id", "name", "showledger", "active")} for a in db["accounts"]],
    "/api/accounts/accountView": lambda q: balances(),
    "/api/categories": lambda q: db["categories"],
    "/api/services": lambda q: db["services"],
    "/api/linklist": lambda q: db["links"],
    "/api/motd": lambda q: [{"message": db["motd"]}],
    "/api/transactions": transactions,
    "/api/calculator": lambda q: {"rows": db["calculator"]},
}
FORMS = {
    "/api/transactions/addTransaction": add_transaction,
    "/api/transactions/editTransaction": edit_transaction,
    "/api/transactions/deleteTransaction": delete_transaction,
    "/api/transactions/payServices": pay_service,
    "/api/transactions/transferFunds": transfer,
    "/api/logout": lambda f: tokens.discard(f["token"]),
}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_api(self, method):
        url = urlsplit(self.path)
        try:
            with lock:
                raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
                if method == "POST" and url.path == "/api/login":
                    body, user = json.loads(raw or "{}"), db["user"]
                    if (body.get("username"), body.get("password")) != (user["username"], user["password"]):
                        raise Fail(401, "Invalid username or password.")
                    token = secrets.token_hex(16)
                    tokens.add(token)
                    return self.answer(200, {"api_token": token, "user_id": user["id"], "user_name": user["name"]})
                token = self.headers.get("Authorization", "").removeprefix("Bearer ")
                if token not in tokens:
                    raise Fail(401, "Unauthenticated. Please log in.")
                if method == "GET" and url.path in GETS:
                    query = {k: v[0] for k, v in parse_qs(url.query).items()}
                    return self.answer(200, GETS[url.path](query))
                if method == "POST" and url.path == "/api/calculator/save":
                    save_calculator(json.loads(raw or "{}"))
                elif method == "POST" and url.path in FORMS:
                    FORMS[url.path]({**{k: v[0] for k, v in parse_qs(raw).items()}, "token": token})
                else:
                    raise Fail(404, "No such endpoint.")
                self.answer(200, {"success": True})
        except Fail as e:
            self.answer(e.code, {"error": str(e)})

    def do_GET(self):
        self.handle_api("GET")

    def do_POST(self):
        self.handle_api("POST")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f"Ledger stand-in on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
