#!/usr/bin/env bash
# The start command: boots the app in Robolectric as a device would (application created, LaunchActivity launched
# from the launcher intent), follows it to the screen it opens and prints that screen's activity and texts; then
# completes the first launch and launches again. The backend stand-in (stubs/server) is started for it on this
# machine, and the app's base-URL setting points at it.
#   bash build/start.sh   (port: BACKEND_PORT, else 8099)
set -euo pipefail
cd "$(dirname "$0")/.."
port=${BACKEND_PORT:-8099}
mkdir -p target
java stubs/server/Backend.java "$port" > target/backend.log 2>&1 &
backend=$!
trap 'kill $backend 2>/dev/null || true' EXIT
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dbackend.url="http://localhost:$port" \
  -Dsurefire.useFile=false -DtrimStackTrace=false | grep -v '^\[' || true
