#!/usr/bin/env bash
# Starts the stand-ins in stubs/ on 127.0.0.1 over https, with a key made now.
#
#   stubs/start.sh [shop] [update] [dollar] [arca] [relay] [map]
#                                      start the chosen stand-ins (default: all)
#   stubs/start.sh stop <workdir>      stop the stand-ins started with that work folder
#
# Each start makes a fresh work folder (or uses $STUB_WORK): a self-signed key for
# "localhost" made with keytool (nothing is committed), a JVM trust-store holding that
# key's certificate, the same certificate as PEM for curl, logs and pid files, and
# stubs.env with the settings that point the program at the stand-ins.
# Settings (environment, all optional):
#   SHOP_PORT=8443  SHOP_KEY=ck_stub  SHOP_SECRET=cs_stub  SHOP_POINTS_KEY=pk_stub
#   SHOP_DIR=<work>/shop       (shop.json, the shop's saved state)
#   UPDATE_PORT=8444  UPDATE_DIR=<work>/update  (update/<edition>.properties, files/, notice/)
#   DOLLAR_PORT=8445  DOLLAR_RATES=<work>/dollar.json   ARCA_PORT=8446 (certificates in <work>/arca)
#   RELAY_PORT=8447  RELAY_STORE=demo  RELAY_KEY=rk_stub   MAP_PORT=8448  MAP_ADDRESSES=<work>/addresses.txt
set -eu
here=$(cd "$(dirname "$0")" && pwd)

if [ "${1:-}" = stop ]; then
    work=${2:?usage: stubs/start.sh stop <workdir>}
    for f in "$work"/*.pid; do
        [ -f "$f" ] || continue
        pid=$(cat "$f")
        kill "$pid" 2>/dev/null && echo "stopped $(basename "$f" .pid) ($pid)"
        rm -f "$f"
    done
    exit 0
fi

which=("$@")
[ ${#which[@]} -gt 0 ] || which=(shop update dollar arca relay map)

work=${STUB_WORK:-$(mktemp -d -t brivaro-stubs.XXXXXX)}
mkdir -p "$work"
SHOP_PORT=${SHOP_PORT:-8443}
UPDATE_PORT=${UPDATE_PORT:-8444}
SHOP_KEY=${SHOP_KEY:-ck_stub}
SHOP_SECRET=${SHOP_SECRET:-cs_stub}
SHOP_POINTS_KEY=${SHOP_POINTS_KEY-pk_stub}
SHOP_DIR=${SHOP_DIR:-$work/shop}
UPDATE_DIR=${UPDATE_DIR:-$work/update}
DOLLAR_PORT=${DOLLAR_PORT:-8445}
DOLLAR_RATES=${DOLLAR_RATES:-$work/dollar.json}
ARCA_PORT=${ARCA_PORT:-8446}
RELAY_PORT=${RELAY_PORT:-8447}
RELAY_STORE=${RELAY_STORE:-demo}
RELAY_KEY=${RELAY_KEY:-rk_stub}
MAP_PORT=${MAP_PORT:-8448}
MAP_ADDRESSES=${MAP_ADDRESSES:-$work/addresses.txt}

# The server key (made fresh), its certificate, and a trust-store that holds only it.
keypass=$(od -An -N12 -tx1 /dev/urandom | tr -d ' \n')
trustpass=$(od -An -N12 -tx1 /dev/urandom | tr -d ' \n')
rm -f "$work/server.p12" "$work/trust.p12" "$work/localhost.pem"
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 30 \
    -dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1" \
    -storetype PKCS12 -keystore "$work/server.p12" -storepass "$keypass" -keypass "$keypass" 2>/dev/null
keytool -exportcert -rfc -alias localhost -keystore "$work/server.p12" -storepass "$keypass" \
    -file "$work/localhost.pem" 2>/dev/null
keytool -importcert -noprompt -alias localhost -file "$work/localhost.pem" \
    -storetype PKCS12 -keystore "$work/trust.p12" -storepass "$trustpass" 2>/dev/null

tls=(-Dstub.keystore="$work/server.p12" -Dstub.storepass="$keypass")

# Starts one stand-in in the background and waits until it answers over https.
start() {
    local name=$1 port=$2; shift 2
    ( cd "$here/.." && exec java "${tls[@]}" "$@" ) >"$work/$name.log" 2>&1 &
    echo $! >"$work/$name.pid"
    for _ in $(seq 1 60); do
        if curl -s -o /dev/null --cacert "$work/localhost.pem" "https://localhost:$port/"; then
            echo "started $name on https://localhost:$port (pid $(cat "$work/$name.pid"), log $work/$name.log)"
            return 0
        fi
        kill -0 "$(cat "$work/$name.pid")" 2>/dev/null || break
        sleep 0.5
    done
    echo "$name did not start; see $work/$name.log" >&2
    return 1
}

env_file="$work/stubs.env"
{
    echo "STUB_WORK='$work'"
    echo "STUB_CA='$work/localhost.pem'"
    echo "STUB_TRUST_OPTS='-Djavax.net.ssl.trustStore=$work/trust.p12 -Djavax.net.ssl.trustStorePassword=$trustpass -Djavax.net.ssl.trustStoreType=PKCS12'"
} >"$env_file"

for w in "${which[@]}"; do
    case $w in
    shop)
        mkdir -p "$SHOP_DIR"
        start shop "$SHOP_PORT" stubs/WebShopStub.java "$SHOP_PORT" "$SHOP_DIR" \
            "$SHOP_KEY" "$SHOP_SECRET" $SHOP_POINTS_KEY
        {
            echo "SHOP_URL='https://localhost:$SHOP_PORT'"
            echo "SHOP_KEY='$SHOP_KEY'"
            echo "SHOP_SECRET='$SHOP_SECRET'"
            echo "SHOP_POINTS_KEY='$SHOP_POINTS_KEY'"
        } >>"$env_file"
        ;;
    update)
        mkdir -p "$UPDATE_DIR/update" "$UPDATE_DIR/files" "$UPDATE_DIR/notice"
        start update "$UPDATE_PORT" stubs/UpdateNoticeStub.java "$UPDATE_PORT" "$UPDATE_DIR"
        echo "STUB_SERVER_OPTS='-Dduopos.update.server=localhost:$UPDATE_PORT -Dduopos.notice.server=localhost:$UPDATE_PORT'" >>"$env_file"
        echo "UPDATE_DIR='$UPDATE_DIR'" >>"$env_file"
        ;;
    dollar)
        [ -f "$DOLLAR_RATES" ] || echo '[]' >"$DOLLAR_RATES"
        start dollar "$DOLLAR_PORT" stubs/DollarRateStub.java "$DOLLAR_PORT" "$DOLLAR_RATES"
        echo "STUB_DOLLAR_OPTS='-Dduopos.dollar.url=https://localhost:$DOLLAR_PORT/'" >>"$env_file"
        ;;
    arca)
        bash "$here/arca-certs.sh" "$work/arca" >/dev/null
        start arca "$ARCA_PORT" -cp "$here/../target/lib/*" stubs/ArcaStub.java "$ARCA_PORT" \
            "$work/arca/ca.pem" "$work/arca"
        cat "$work/arca/arca.env" >>"$env_file"
        echo "ARCA_WSAA_URL='https://localhost:$ARCA_PORT/ws/services/LoginCms'" >>"$env_file"
        echo "ARCA_WSFE_URL='https://localhost:$ARCA_PORT/wsfev1/service.asmx'" >>"$env_file"
        ;;
    relay)
        start relay "$RELAY_PORT" stubs/RelayStub.java "$RELAY_PORT" "$RELAY_STORE=$RELAY_KEY"
        {
            echo "STUB_RELAY_OPTS='-Dduopos.relay.server=localhost:$RELAY_PORT'"
            echo "RELAY_STORE='$RELAY_STORE'"
            echo "RELAY_KEY='$RELAY_KEY'"
        } >>"$env_file"
        ;;
    map)
        touch "$MAP_ADDRESSES"
        start map "$MAP_PORT" stubs/MapStub.java "$MAP_PORT" "$MAP_ADDRESSES"
        echo "STUB_MAP_OPTS='-Dduopos.map.server=https://localhost:$MAP_PORT'" >>"$env_file"
        ;;
    *)
        echo "unknown stand-in: $w (shop, update, dollar, arca, relay or map)" >&2
        exit 2
        ;;
    esac
done

echo
echo "Settings (also in $env_file, for 'source'):"
cat "$env_file"
echo
echo "Start the program with the trust-store (and the server settings) as JVM options, e.g."
echo "  JAVA_OPTS=\"\$STUB_TRUST_OPTS \$STUB_SERVER_OPTS \$STUB_RELAY_OPTS \$STUB_DOLLAR_OPTS \$STUB_MAP_OPTS\" bash scripts/run.sh"
echo "and in the program's settings: online.url=\$SHOP_URL online.key=\$SHOP_KEY"
echo "online.secret=\$SHOP_SECRET online.pointskey=\$SHOP_POINTS_KEY;"
echo "mobile.store=\$RELAY_STORE mobile.key=\$RELAY_KEY; arca.wsaa.url=\$ARCA_WSAA_URL"
echo "arca.wsfe.url=\$ARCA_WSFE_URL arca.cert=\$ARCA_P12 arca.certpass=\$ARCA_CERTPASS arca.cuit=\$ARCA_CUIT."
echo "curl: curl --cacert \$STUB_CA ...   Stop: stubs/start.sh stop $work"
