#!/usr/bin/env bash
# The start command: opens the app under Robolectric as a device would (stubs/host/device/Device.java)
# with the stub backend up, and plays the game's part from ACTIONS; with KEYS_JSON, a plain game
# activity hands that keys JSON to Wrapper.create instead of UnityPlayerActivity.
# Usage: bash stubs/start.sh ACTIONS [KEYS_JSON]
set -eu
actions=$(realpath "$1")
keys=${2:+$(realpath "$2")}
cd "$(dirname "$0")/.."
exec bash stubs/backend.sh mvn -B -q test -Dtest=Device -Dsurefire.failIfNoSpecifiedTests=false \
    -Dactions="$actions" -Dkeys="$keys" -DtrimStackTrace=false
