#!/bin/sh
# Starts the update server replacement (com.fenvetro.stubs.updateserver.UpdateServer) on a free port of
# 127.0.0.1, serving target/releases, points the installed copy target/app at it
# (suit.server=127.0.0.1:<port> in target/app/suit.properties) and starts that copy's launcher.jar,
# trusting the server's certificate; the server stops when the launcher ends. Arguments go to the launcher.
# Run from anywhere after `mvn -B -q package -DskipTests`; needs a display (else: xvfb-run -a <this script>).
set -e
cd "$(dirname "$0")/../target"
STORE="$PWD/server"
rm -f "$STORE/port"
java -cp classes com.fenvetro.stubs.updateserver.UpdateServer releases "$STORE" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
trap 'exit 1' INT TERM
i=0
until [ -s "$STORE/port" ]; do
  i=$((i + 1))
  if [ $i -gt 300 ] || ! kill -0 $SERVER 2>/dev/null; then echo "update server did not start" >&2; exit 1; fi
  sleep 0.1
done
sed -i "s/^suit\.server=.*/suit.server=127.0.0.1:$(cat "$STORE/port")/" app/suit.properties
cd app
# the trust store through JAVA_TOOL_OPTIONS: the program's own restarts (launcher update, repair) keep it
JAVA_TOOL_OPTIONS="-Djavax.net.ssl.trustStore=$STORE/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit" \
  java -jar launcher.jar "$@"
