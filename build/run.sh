#!/usr/bin/env bash
# Runs Maven with the given arguments while the stand-in server (stubs/StubServer.java) answers on
# 127.0.0.1:443, and stops the server afterwards. Installs Debian's aapt and
# android-framework-res first when they are missing.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
java stubs/StubServer.java &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 1 120); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  kill -0 $server || exit 1
  sleep 0.5
done
mvn -B "$@"
