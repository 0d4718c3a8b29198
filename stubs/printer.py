#!/usr/bin/env python3
"""Stand-in for a network ESC/POS receipt printer (raw TCP, "port 9100" style), for local testing.

Each connection is one ticket: every byte is read until the sender closes, saved as
ticket-0001.bin, ticket-0002.bin, ... in the output folder, and the readable text
(ESC/POS control sequences removed) is printed to stdout.

    python3 stubs/printer.py [--port 9100] [--out ./tickets] [--idle 60]
"""
import argparse
import os
import re
import socket
import socketserver
import sys
import threading

ESC, GS = 0x1B, 0x1D
# Number of argument bytes after "ESC x" / "GS x" for the commands we skip.
ESC_ARGS = {ord("@"): 0, ord("E"): 1, ord("a"): 1, ord("d"): 1, ord("!"): 1,
            ord("-"): 1, ord("G"): 1, ord("M"): 1, ord("t"): 1, ord("2"): 0, ord("3"): 1, ord("J"): 1}
GS_ARGS = {ord("!"): 1, ord("B"): 1, ord("h"): 1, ord("w"): 1, ord("H"): 1, ord("f"): 1}


def readable_text(data: bytes) -> str:
    """Drop ESC/POS commands and other control bytes, keep text and newlines."""
    out = bytearray()
    i, n = 0, len(data)
    while i < n:
        b = data[i]
        if b in (ESC, GS) and i + 1 < n:
            cmd = data[i + 1]
            if b == GS and cmd == ord("V"):           # cut: GS V m, or GS V m n for m = 65/66
                m = data[i + 2] if i + 2 < n else 0
                i += 4 if m in (65, 66) else 3
                continue
            table = ESC_ARGS if b == ESC else GS_ARGS
            if cmd in table:
                i += 2 + table[cmd]
                continue
            i += 1                                    # unknown command: drop just ESC / GS
            continue
        if b >= 0x20 or b == 0x0A:
            out.append(b)
        i += 1
    return out.decode("utf-8", errors="replace")


class TicketSaver:
    def __init__(self, folder):
        self.folder = folder
        self.lock = threading.Lock()
        os.makedirs(folder, exist_ok=True)
        found = [int(m.group(1)) for name in os.listdir(folder)
                 if (m := re.fullmatch(r"ticket-(\d+)\.bin", name))]
        self.count = max(found, default=0)            # continue after existing tickets

    def save(self, data, peer):
        with self.lock:
            self.count += 1
            path = os.path.join(self.folder, "ticket-%04d.bin" % self.count)
            with open(path, "wb") as f:
                f.write(data)
            sys.stdout.write("----- %s: %d bytes from %s:%d -----\n%s\n----- end -----\n"
                             % (os.path.basename(path), len(data), peer[0], peer[1],
                                readable_text(data).rstrip("\n")))
            sys.stdout.flush()


class Handler(socketserver.BaseRequestHandler):
    saver: TicketSaver = None
    idle = 60.0

    def handle(self):
        self.request.settimeout(self.idle)
        chunks = []
        try:
            while chunk := self.request.recv(65536):
                chunks.append(chunk)
        except socket.timeout:
            sys.stderr.write("no data for %.0fs from %s, saving what arrived\n" % (self.idle, self.client_address[0]))
        except OSError as e:
            sys.stderr.write("connection from %s ended: %s\n" % (self.client_address[0], e))
        if chunks:
            self.saver.save(b"".join(chunks), self.client_address)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    p = argparse.ArgumentParser(description="Stand-in for a network ESC/POS printer.")
    p.add_argument("--port", type=int, default=9100)
    p.add_argument("--out", default="./tickets", help="folder for ticket-NNNN.bin files")
    p.add_argument("--idle", type=float, default=60.0,
                   help="seconds of silence after which a connection's bytes are saved anyway")
    args = p.parse_args()

    Handler.saver = TicketSaver(args.out)
    Handler.idle = args.idle
    with Server(("127.0.0.1", args.port), Handler) as server:
        sys.stderr.write("printer stand-in on 127.0.0.1:%d, tickets in %s\n"
                         % (args.port, os.path.abspath(args.out)))
        try:
            server.serve_forever()
        except KeyboardInterrupt:
            pass


if __name__ == "__main__":
    main()
