#!/usr/bin/env bash
# Runs a command with the stub backend up: one HTTPS server (stubs/server) on 127.0.0.1:443 that
# stands in for the studio's servers and the internet-check target. The JVMs under the command
# reach it through stubs/hosts and trust it through target/stubs/truststore.p12 (see pom.xml).
set -eu
cd "$(dirname "$0")/.."
# Port 443 and target/ take one run at a time: a second run waits for the first.
exec 9>/tmp/stub-backend.lock
flock 9
out=target/stubs
mkdir -p "$out/classes"
if [ ! -f "$out/truststore.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
        -ext SAN=dns:google.com,dns:*.gamestudio.example -keystore "$out/keystore.p12" \
        -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -alias stub -keystore "$out/keystore.p12" -storepass changeit -file "$out/stub.cer"
    keytool -importcert -noprompt -alias stub -file "$out/stub.cer" -keystore "$out/truststore.p12" \
        -storetype PKCS12 -storepass changeit
fi
javac -d "$out/classes" stubs/server/*.java
java -cp "$out/classes:stubs/server" StubServer "$out/keystore.p12" > "$out/server.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null || true' EXIT
for _ in $(seq 100); do
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
    sleep 0.1
done
"$@"
