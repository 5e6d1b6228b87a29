#!/usr/bin/env bash
# Starts the stand-in servers of stubs/ on this machine, runs the given command, then stops them.
# The TLS key is made here with the JDK's keytool, for every name in stubs/hosts.
set -u
cd "$(dirname "$0")/.."
mkdir -p target/stubs
store=target/stubs/keystore.p12
if [ ! -f "$store" ]; then
  san=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=peanut-stubs \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$store" -storepass stubpass -keypass stubpass >/dev/null 2>&1 \
    || { echo "keytool failed"; exit 1; }
fi
java stubs/Stubs.java stubs/data "$store" stubpass > target/stubs/stubs.log 2>&1 &
pid=$!
for i in $(seq 150); do
  grep -q "stubs ready" target/stubs/stubs.log && break
  kill -0 "$pid" 2>/dev/null || { cat target/stubs/stubs.log; exit 1; }
  sleep 0.2
done
"$@"
status=$?
kill "$pid"
exit $status
