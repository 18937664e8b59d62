#!/bin/sh
# Starts the update server replacement (com.fenvetro.stubs.updateserver.UpdateServer) on a free port of
# 127.0.0.1, serving target/releases, points the installed copy target/app at it
# (suit.server=127.0.0.1:<port> in target/app/suit.properties) and starts that copy's launcher.jar,
# trusting the server's certificate. The server stops once no java runs in target/app any more: the program
# restarts itself there (launcher update, repair) in new JVMs, each spawned before the old one ends.
# Arguments go to the launcher.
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
APP="$(cd app && pwd -P)"
STATUS=0
# the trust store through JAVA_TOOL_OPTIONS: the program's own restarts (launcher update, repair) keep it
(cd app && JAVA_TOOL_OPTIONS="-Djavax.net.ssl.trustStore=$STORE/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit" \
  java -jar launcher.jar "$@") || STATUS=$?
running() {
  for p in /proc/[0-9]*; do
    [ "$(cat "$p/comm" 2>/dev/null)" = java ] && [ "$(readlink "$p/cwd" 2>/dev/null)" = "$APP" ] && return 0
  done
  return 1
}
idle=0
while [ $idle -lt 3 ]; do # three seconds with none: the program has ended
  if running; then idle=0; else idle=$((idle + 1)); fi
  sleep 1
done
exit $STATUS
