# Stands in for the name service and the public certificate authorities, so that the tests reach
# the weather API and NTP stand-ins on 127.0.0.1: writes target/stubs/hosts (for
# -Djdk.net.hosts.file), a self-signed server key store and a trust store holding its certificate.
# Usage, from the project root: bash build/stub-hosts.sh <store password>
set -euo pipefail
pass="${1:?usage: stub-hosts.sh <store password>}"
dir=target/stubs
api_hosts="api.forecast-host.example api.weather.example api.meteoservice.ru"
mkdir -p "$dir"
rm -f "$dir/hosts" "$dir/keystore.p12" "$dir/truststore.p12" "$dir/server.pem"
for h in $api_hosts time.google.com localhost "$(hostname)"; do
    echo "127.0.0.1 $h"
done > "$dir/hosts"
san="dns:localhost"
for h in $api_hosts; do san="$san,dns:$h"; done
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$dir/keystore.p12" -storepass "$pass" -keypass "$pass"
keytool -exportcert -rfc -alias stub -keystore "$dir/keystore.p12" -storepass "$pass" -file "$dir/server.pem"
keytool -importcert -noprompt -alias stub -file "$dir/server.pem" -storetype PKCS12 \
    -keystore "$dir/truststore.p12" -storepass "$pass"
