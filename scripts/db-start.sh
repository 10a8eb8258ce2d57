#!/usr/bin/env bash
# Starts the local MariaDB server when nothing answers, then makes sure the
# project's database user and the program's database exist. Safe to run again.
#
# Settings (environment): BRIVARO_DB_USER (default brivaro), BRIVARO_DB_PASSWORD
# (default brivaro-pw), BRIVARO_DB_NAME (default brivaro, the program's database).
set -eu

user=${BRIVARO_DB_USER:-brivaro}
password=${BRIVARO_DB_PASSWORD:-brivaro-pw}
name=${BRIVARO_DB_NAME:-brivaro}

# Starting the server and creating users needs root; other users go through sudo.
as_root=()
[ "$(id -u)" -eq 0 ] || as_root=(sudo)

answers() { mariadb-admin --connect-timeout=2 ping >/dev/null 2>&1; }

# The user may already be set up, then nothing here needs root.
if mariadb -h 127.0.0.1 -u "$user" -p"$password" -e "CREATE DATABASE IF NOT EXISTS \`$name\` CHARACTER SET utf8mb4" 2>/dev/null; then
    exit 0
fi

if ! answers; then
    echo "db-start: starting MariaDB"
    "${as_root[@]}" mkdir -p /run/mysqld
    "${as_root[@]}" chown mysql:mysql /run/mysqld
    if [ ! -d /var/lib/mysql/mysql ]; then
        "${as_root[@]}" mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
    fi
    # The server's own messages go to a file, shown when it does not come up.
    log=/run/mysqld/db-start.err
    # A killed server can stay a zombie under the pid in its pid file, and mysqld_safe takes
    # that for a running server: with no live server the pid file goes.
    ps -C mariadbd -o stat= | grep -qv Z || "${as_root[@]}" rm -f /run/mysqld/mysqld.pid
    "${as_root[@]}" setsid mysqld_safe --user=mysql --log-error=$log </dev/null >/dev/null 2>&1 &
    for _ in $(seq 1 120); do
        answers && break
        sleep 1
    done
    if ! answers; then
        echo "db-start: MariaDB did not answer within 120 s; its log ($log) ends:" >&2
        "${as_root[@]}" tail -n 40 $log >&2 || true
        exit 1
    fi
fi

# The grant covers the program's database and the test databases (brivaro_test, ...).
"${as_root[@]}" mariadb -u root <<SQL
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$password';
ALTER USER '$user'@'localhost' IDENTIFIED BY '$password';
ALTER USER '$user'@'127.0.0.1' IDENTIFIED BY '$password';
GRANT ALL PRIVILEGES ON \`brivaro%\`.* TO '$user'@'localhost';
GRANT ALL PRIVILEGES ON \`brivaro%\`.* TO '$user'@'127.0.0.1';
CREATE DATABASE IF NOT EXISTS \`$name\` CHARACTER SET utf8mb4;
SQL
echo "db-start: MariaDB answers; user $user can use the databases brivaro*"
