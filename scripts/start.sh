#!/usr/bin/env bash
# The app's start: the stand-ins from stubs/ (backend on 8765, network printer on 9100), then
# MainActivity under Robolectric pointed at them (KdsStart). Usage: scripts/start.sh [seconds]
# (0 runs until stopped); screenshots go to target/shots, printed tickets to target/tickets.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/deps.sh
python3 stubs/server.py --port 8765 & SERVER=$!
python3 stubs/printer.py --port 9100 --out target/tickets & PRINTER=$!
trap 'kill $SERVER $PRINTER 2>/dev/null || true' EXIT
sleep 1
mvn -B -q test -Dtest=KdsStart -Dsurefire.failIfNoSpecifiedTests=false \
    -Dkds.seconds="${1:-60}" -Dkds.server=http://127.0.0.1:8765 -Dkds.shots="$PWD/target/shots" \
    -DredirectTestOutputToFile=false
