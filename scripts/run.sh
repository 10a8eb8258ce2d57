#!/usr/bin/env bash
# Starts the program: MariaDB first when nothing answers, then the built jar.
# The configuration file is $BRIVARO_CONFIG, by default ~/.brivaro/brivaro.properties;
# a first one pointing at the local database is written when it is missing.
#
# The outside hosts point at this machine: the licence, update, notice and relay servers
# (duopos.license.server, duopos.update.server, duopos.notice.server, duopos.relay.server) get a port on
# 127.0.0.1 where nothing answers. That port is the stand-in of a licence server that
# refuses the check, so the program shows its licence notice and carries on.
# A server named in $JAVA_OPTS or $JAVA_TOOL_OPTIONS keeps that address, e.g. the
# stand-ins' settings that stubs/start.sh prints: JAVA_OPTS="$STUB_TRUST_OPTS $STUB_SERVER_OPTS $STUB_RELAY_OPTS".
set -eu
cd "$(dirname "$0")/.."

bash scripts/db-start.sh

config=${BRIVARO_CONFIG:-$HOME/.brivaro/brivaro.properties}
if [ ! -f "$config" ]; then
    mkdir -p "$(dirname "$config")"
    cat > "$config" <<PROPS
db.engine=MariaDB
db.driver=org.mariadb.jdbc.Driver
db.URL=jdbc:mariadb://127.0.0.1:3306/
db.schema=${BRIVARO_DB_NAME:-brivaro}
db.options=
db.user=${BRIVARO_DB_USER:-brivaro}
db.password=${BRIVARO_DB_PASSWORD:-brivaro-pw}
PROPS
fi

# The first port from $BRIVARO_REFUSING_PORT (default 47900) where a connection is refused.
port=${BRIVARO_REFUSING_PORT:-47900}
while (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do
    port=$((port + 1))
done
opts=()
for key in duopos.license.server duopos.update.server duopos.notice.server duopos.relay.server; do
    case " ${JAVA_OPTS:-} ${JAVA_TOOL_OPTIONS:-} " in
    *" -D$key="*) ;;
    *) opts+=("-D$key=127.0.0.1:$port") ;;
    esac
done

[ -f target/brivaro-pos-1.0.jar ] || mvn -B -q package -DskipTests
# JAVA_OPTS is split into words on purpose: it holds several options.
# shellcheck disable=SC2086
exec java "${opts[@]}" ${JAVA_OPTS:-} -Dbrivaro.config="$config" -jar target/brivaro-pos-1.0.jar "$@"
