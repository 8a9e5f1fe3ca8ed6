#!/bin/sh
# Stand-in server for the app's survey backend: compiles it into /tmp and runs it.
# Usage: stubs/server/run.sh [--data DIR] [--port 443] [--state DIR | --in-place]
# (defaults: --data stubs/server/data, --port 443, work folder = a fresh temporary copy of the data folder)
set -e
here=$(cd "$(dirname "$0")" && pwd)
[ -f "$here/tls/server.p12" ] || sh "$here/make-cert.sh"
out=/tmp/standin-server-classes
rm -rf "$out"
mkdir -p "$out"
javac -d "$out" $(find "$here/src" -name '*.java')
exec java -Dstandin.keystore="$here/tls/server.p12" -cp "$out" standin.server.SurveyServer --data "$here/data" "$@"
