#!/usr/bin/env bash
# Installs what a new machine lacks (Debian's aapt and framework-res, Capacitor from npm), then runs
# Maven with the given arguments: "test" when none are given.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
if [ $# -eq 0 ]; then set -- test; fi
exec mvn -B "$@"
