#!/usr/bin/env bash
# Starts the program: MariaDB first when nothing answers, then the built jar.
# The configuration file is $BRIVARO_CONFIG, by default ~/.brivaro/brivaro.properties;
# a first one pointing at the local database is written when it is missing.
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

[ -f target/brivaro-pos-1.0.jar ] || mvn -B -q package -DskipTests
exec java -Dbrivaro.config="$config" -jar target/brivaro-pos-1.0.jar "$@"
